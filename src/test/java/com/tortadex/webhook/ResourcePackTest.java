/*
 * Tests the building of a resource pack from gift images. A local HTTP site serves one real PNG,
 * one file starting with another image format's header, and one non-image, and the gift lists
 * point at these files. Gift lists are read from an API URL, from a gifts.json beside the data
 * folder in several JSON layouts, or from a given file. Each run checks which gifts reach the zip,
 * the gift-to-character mapping, the pack's own download server, and the offer sent to players. A
 * final test checks that an image host which never answers is given up.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tortadex.webhook.resourcepack.ResourcePackManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackTest {

    /**
     * Image host for each test instance, which stopSite shuts down after every test.
     */
    private final HttpServer site;

    ResourcePackTest() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 2×2 ARGB image is enough to produce a valid PNG for gift 1.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        site = TestServer.site(Map.of(
            "/1.png", png.toByteArray(),
            "/2.png", "RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.ISO_8859_1),
            "/3.png", "not an image at all".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    void stopSite() {
        site.stop(0);
    }

    /**
     * Builds one gift object from an id field and an image field, with URL replaced by the site's
     * PNG address. For example, gift("id", 21, "\"image_url\":\"URL\"") gives
     * {"id":21,"image_url":"…/1.png"}.
     */
    private String gift(String idField, int id, String imageField) {
        return "{\"" + idField + "\":" + id + "," + imageField.replace("URL", TestServer.url(site, "/1.png")) + "}";
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, until the pack URL is no longer
     * null. If it stays null, null is returned.
     */
    private static String serverUrl(ResourcePackManager manager) throws InterruptedException {
        for (int i = 0; i < 500 && manager.getResourcePackUrl() == null; i++) {
            Thread.sleep(10);
        }
        return manager.getResourcePackUrl();
    }

    @Test
    void packFromTheSetApiHoldsRealPngsOnlyAndIsServedAndOffered(@TempDir Path dir) throws Exception {
        // Lists three gifts in the data.gifts layout, but only gift 1 points at a real PNG. The
        // pack therefore holds one gift plus the logo.
        String gifts = "{\"data\":{\"gifts\":[{\"id\":1,\"name\":\"Rose\",\"image\":{\"url_list\":[\"" + TestServer.url(site, "/1.png")
            + "\"]}},{\"id\":2,\"image_url\":\"" + TestServer.url(site, "/2.webp") + "\"},{\"id\":3,\"icon_url\":\"" + TestServer.url(site, "/3.png") + "\"}]}}";
        Map<String, byte[]> apiFiles = new HashMap<>(Map.of("/gifts", gifts.getBytes(StandardCharsets.UTF_8)));
        HttpServer api = TestServer.site(apiFiles);
        try (TestServer s = new TestServer(dir, Map.of("core.resourcepack.auto_generate", true,
                "core.resourcepack.api_url", TestServer.url(api, "/gifts"))).start()) {
            s.waitFor("[ResourcePack] Resource pack generated (1 gifts).");
            ResourcePackManager manager = s.plugin.getResourcePackManager();
            String url = serverUrl(manager);
            // The pack is served from loopback on its own port under /gifts-resourcepack.zip.
            assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/gifts-resourcepack\\.zip"), url);

            Path pack = manager.getResourcePackFile().toPath();
            Set<String> entries = new TreeSet<>();
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                zip.stream().forEach(entry -> entries.add(entry.getName()));
                String font = new String(zip.getInputStream(zip.getEntry("assets/gifts/font/emojis.json")).readAllBytes(), StandardCharsets.UTF_8);
                // The gift font refers to gift 1 and the logo, and to neither of the rejected
                // gifts.
                assertTrue(font.contains("gifts:gift_1.png") && font.contains("gifts:logo.png") && !font.contains("gift_2") && !font.contains("gift_3"), font);
            }
            assertEquals(Set.of("pack.mcmeta", "assets/gifts/textures/gift_1.png", "assets/gifts/textures/logo.png",
                "assets/gifts/font/emojis.json", "assets/minecraft/font/default.json"), entries);

            YamlConfiguration mapping = YamlConfiguration.loadConfiguration(s.dataFolder.resolve("resourcepack/gift-mapping.yml").toFile());
            // Gift 1 was given 0xE000 in the saved mapping, and the lookups work in both
            // directions. Gift 2 has no character.
            assertEquals(0xE000, mapping.getInt("mapping.1"));
            assertEquals(1, mapping.getInt("gift_count"));
            assertEquals('\uE000', manager.getUnicodeForGift(1));
            assertEquals(1, manager.getGiftIdForUnicode('\uE000'));
            assertNull(manager.getUnicodeForGift(2));

            byte[] zipBytes = Files.readAllBytes(pack);
            HttpResponse<byte[]> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertArrayEquals(zipBytes, download.body());
            // The pack server refuses POST with 405.
            assertEquals(405, s.http("POST", url, "x", null).statusCode());

            // A player is offered the pack URL together with the SHA-1 of the zip in lowercase
            // hex.
            String offer = "resource pack " + url + " sha1=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zipBytes));
            s.console("join Alice");
            // After joining and 60 ticks, the player has been offered the pack once. The command
            // sends it a second time, so the offer line appears twice in the output, and splitting
            // with limit -1 counts both.
            s.tick(60);
            assertTrue(s.output().contains("[Alice] " + offer), s.output());
            assertTrue(s.console("core resourcepack").contains("Only players can get the resource pack."));
            assertTrue(s.console("as Alice core resourcepack").contains("[Alice] Resource pack sent."));
            s.tick(20);
            assertEquals(2, s.output().split(offer, -1).length - 1);

            // Now the API lists as many gifts as the pack holds
            apiFiles.put("/gifts", ("{\"gifts\":[" + gift("id", 1, "\"image_url\":\"URL\"") + "]}").getBytes(StandardCharsets.UTF_8));
            // The gift count is unchanged, so generating again reports the pack as up to date and
            // leaves the zip byte for byte as it was.
            assertTrue(manager.generateResourcePackFromAPI());
            assertTrue(s.output().contains("[ResourcePack] The resource pack is up to date."));
            assertArrayEquals(zipBytes, Files.readAllBytes(pack));
        } finally {
            api.stop(0);
        }
    }

    @Test
    void unreachableApiFallsBackToALocalGiftsJsonInEveryLayout(@TempDir Path dir) throws Exception {
        // Six gifts in six layouts, each with a different id field and image field, plus gift 17,
        // which has no image and gets no character.
        String layouts = "{\"gifts\":[" + gift("tiktokId", 11, "\"image\":\"URL\"") + "],"
            + "\"data\":{\"gifts_info\":{\"frequently_used_gifts\":[" + gift("gift_id", 12, "\"image\":{\"url\":\"URL\"}") + "]},"
            + "\"gifts\":[" + gift("giftId", 13, "\"image\":{\"image_url\":\"URL\"}") + "],"
            + "\"pages\":[{\"gifts\":[" + gift("id", 14, "\"imageUrl\":\"URL\"") + "]}]},"
            + "\"items\":[" + gift("id", 15, "\"icon_url\":\"URL\"") + "],"
            + "\"results\":[" + gift("id", 16, "\"iconUrl\":\"URL\"") + ",{\"id\":17}]}";
        // The API fetch fails here, which makes the plugin read the gifts.json placed beside the
        // data folder and log the fallback.
        try (TestServer s = new TestServer(dir, Map.of("core.resourcepack.auto_generate", true))) {
            // resolveSibling puts gifts.json next to the data folder, not inside it.
            Files.writeString(s.dataFolder.resolveSibling("gifts.json"), layouts);
            s.start();
            s.waitFor("[ResourcePack] API failed, trying local gifts.json...");
            s.waitFor("[ResourcePack] Resource pack generated (6 gifts).");
            ResourcePackManager manager = s.plugin.getResourcePackManager();
            for (int id = 11; id <= 16; id++) {
                assertNotNull(manager.getUnicodeForGift(id), "gift " + id);
            }
            assertNull(manager.getUnicodeForGift(17));

            Path file = dir.resolve("more.json");
            // A bare array and an object holding a data array are both read. An object whose only
            // key is something else makes generateResourcePack return false.
            Files.writeString(file, "[" + gift("id", 21, "\"image_url\":\"URL\"") + "]");
            assertTrue(manager.generateResourcePack(file.toFile()));
            assertNotNull(manager.getUnicodeForGift(21));
            Files.writeString(file, "{\"data\":[" + gift("id", 22, "\"image_url\":\"URL\"") + "]}");
            assertTrue(manager.generateResourcePack(file.toFile()));
            assertNotNull(manager.getUnicodeForGift(22));
            Files.writeString(file, "{\"other\":[" + gift("id", 23, "\"image_url\":\"URL\"") + "]}");
            assertFalse(manager.generateResourcePack(file.toFile()));
        }
    }

    @Test
    void anImageHostThatStallsIsGivenUpAfterItsTimeout(@TempDir Path dir) throws Exception {
        // A local port that takes connections but never answers
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             TestServer s = new TestServer(dir, Map.of()).start()) {
            // The ServerSocket with backlog 50 on loopback lets connections queue but never reads
            // or replies. Gift 32's image points at that socket, while gift 31 points at the real
            // PNG.
            Path file = dir.resolve("gifts.json");
            Files.writeString(file, "[" + gift("id", 31, "\"image_url\":\"URL\"") + ",{\"id\":32,\"image_url\":\"http://127.0.0.1:"
                + stalled.getLocalPort() + "/32.png\"}]");
            ResourcePackManager manager = s.plugin.getResourcePackManager();
            // The whole generation must finish within 60 seconds. Gift 32 is dropped once its
            // download times out, while gift 31 keeps its character.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> manager.generateResourcePack(file.toFile())));
            assertNotNull(manager.getUnicodeForGift(31));
            assertNull(manager.getUnicodeForGift(32));
        }
    }
}
