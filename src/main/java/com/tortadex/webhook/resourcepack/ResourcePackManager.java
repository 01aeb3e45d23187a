/*
 * Builds a Minecraft resource pack that turns gift icons into font glyphs, serves it to players,
 * and tracks which character stands for which gift ID. A generation run loads gift records from
 * the HTTP API or from a JSON file and reduces them to GiftInfo entries. It then downloads each
 * PNG icon in parallel into a temporary pack tree, writes one bitmap font provider per verified
 * texture plus an optional logo glyph, zips the tree into gifts-resourcepack.zip and saves the
 * ID-to-character mapping as YAML. The two mapping fields are shared state: each download run or
 * loadMapping rebuilds them, and getUnicodeForGift and getGiftIdForUnicode read them. After a
 * successful build an asynchronous task restarts the ResourcePackServer, whose URL
 * sendResourcePack hands to players along with the pack's SHA-1 hash.
 */
package com.tortadex.webhook.resourcepack;

import com.tortadex.webhook.MinecraftWebhookPlugin;
import com.tortadex.webhook.core.LanguageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages resource pack generation for gifts
 */
public class ResourcePackManager {
    
    // Configuration
    private static final String VERSION = "1.0.0";
    /**
     * First character given to gifts. 0xE000 begins the Unicode Private Use Area, so the gift
     * glyphs do not replace ordinary text characters. Each gift visited takes the next code in
     * turn: the first three gifts of a run starting here get 0xE000, 0xE001 and 0xE002.
     */
    private static final int UNICODE_START = 0xE000;
    private static final int MAX_GIFTS = 4096;
    
    // Logo Unicode
    private static final char LOGO_UNICODE = '\uEFFF';
    
    private MinecraftWebhookPlugin plugin;
    private LanguageManager languageManager;
    private File resourcePackFile;
    /**
     * Gift ID to glyph character. It holds only gifts whose downloaded file passed the PNG header
     * check. A download run or loadMapping replaces it as a whole, and saveMapping writes it to
     * gift-mapping.yml.
     */
    private Map<Integer, Character> giftIdToUnicode = new HashMap<>();
    /**
     * Inverse of giftIdToUnicode. Every writer fills both maps together, so lookups give matching
     * answers in both directions.
     */
    private Map<Character, Integer> unicodeToGiftId = new HashMap<>();
    /**
     * Next unassigned character code. A download run starts counting from here and stores back the
     * code that follows its last assignment, so repeated runs in one instance keep advancing
     * instead of restarting at UNICODE_START.
     */
    private int nextUnicode = UNICODE_START;
    
    /**
     * Endpoint requested with a plain GET by loadGiftsFromAPI unless core.resourcepack.api_url
     * names another; its query string is sent exactly as written.
     */
    private static final String TIKTOK_GIFT_API_URL = "https://app.giftservice.example/tiktok/gifts?limit=-1";
    
    /**
     * Null until startResourcePackServer first runs. It is replaced on every start, and those
     * starts run on asynchronous scheduler tasks.
     */
    private ResourcePackServer resourcePackServer;
    
    public ResourcePackManager(MinecraftWebhookPlugin plugin) {
        // The constructor only records collaborators and paths; nothing is generated or started
        // until one of the generate methods is called. The language manager is read once here, and
        // its later null checks choose between localized and fixed English log messages.
        this.plugin = plugin;
        this.languageManager = plugin.getLanguageManager();
        // Fixed output location. createZipFile creates its parent directory, the server is built
        // on this file, and sendResourcePack hashes it.
        this.resourcePackFile = new File(plugin.getDataFolder(), "resourcepack/gifts-resourcepack.zip");
    }
    
    /**
     * Generate Resource Pack from the gift API directly
     * Only updates if file doesn't exist or gift count has changed
     */
    public boolean generateResourcePackFromAPI() {
        // Returns true when an existing non-empty pack is kept or a new pack is built. It returns
        // false when the API yields nothing and no pack exists, or when any step throws. The
        // rebuild test compares only the gift count saved in gift-mapping.yml with the count just
        // loaded, so a gift list whose content changes but whose size stays the same reuses the
        // old ZIP.
        try {
            // Load gifts from API
            Map<Integer, GiftInfo> gifts = loadGiftsFromAPI();
            
            // An unreachable API gives an empty map rather than an exception, so this branch is
            // also the offline path: an existing non-empty pack is served unchanged and no mapping
            // is rewritten.
            if (gifts.isEmpty()) {
                // Check if resource pack already exists
                if (resourcePackFile.exists() && resourcePackFile.length() > 0) {
                    plugin.getLogger().info("[ResourcePack] No gifts found, but resource pack exists. Keeping existing pack.");
                    // Start ResourcePack server asynchronously with existing file
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> startResourcePackServer());
                    return true;
                }
                return false;
            }
            
            int currentGiftCount = gifts.size();
            // Returns 0 when the mapping file is missing or unreadable, so any non-empty load then
            // counts as a change. Example: saved 120 and loaded 123 takes the update branch; saved
            // 123 and loaded 123 keeps the pack and only restarts the server.
            int savedGiftCount = getSavedGiftCount();
            
            // Check if resource pack exists and gift count matches
            if (resourcePackFile.exists() && resourcePackFile.length() > 0) {
                if (savedGiftCount == currentGiftCount) {
                    // File exists and gift count matches - no update needed
                    if (languageManager != null) {
                        plugin.getLogger().info(languageManager.getMessage("core.resourcepack.already_exists"));
                    } else {
                        plugin.getLogger().info("[ResourcePack] Resource pack already exists with " + currentGiftCount + " gifts. No update needed.");
                    }
                    // Start ResourcePack server asynchronously
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> startResourcePackServer());
                    return true;
                } else {
                    // Gift count changed - update needed
                    plugin.getLogger().info("[ResourcePack] Gift count changed (" + savedGiftCount + " -> " + currentGiftCount + "). Updating resource pack...");
                }
            } else {
                // File doesn't exist - generate it
                if (languageManager != null) {
                    plugin.getLogger().info(languageManager.getMessage("core.resourcepack.generating"));
                } else {
                    plugin.getLogger().info("[ResourcePack] Generating Resource Pack with " + currentGiftCount + " gifts...");
                }
            }
            
            // All rebuild cases end here: a missing file, an empty file, or a changed count. The
            // builder's boolean result is returned unchanged.
            return createResourcePackFromGifts(gifts);
            
        } catch (Exception e) {
            if (languageManager != null) {
                plugin.getLogger().severe(languageManager.getMessage("core.resourcepack.generating_failed"));
            } else {
                plugin.getLogger().severe("[ResourcePack] Error generating Resource Pack");
            }
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Generate Resource Pack from gifts.json file
     */
    public boolean generateResourcePack(File giftsJsonFile) {
        // File-based variant. It always rebuilds and skips the saved-count comparison. It returns
        // false for a missing, unparsable or giftless file, because loadGiftsJson turns all of
        // those cases into an empty map without throwing.
        try {
            if (languageManager != null) {
                plugin.getLogger().info(languageManager.getMessage("core.resourcepack.generating"));
            } else {
                plugin.getLogger().info("[ResourcePack] Generating Resource Pack...");
            }
            
            // Load gifts from JSON
            Map<Integer, GiftInfo> gifts = loadGiftsJson(giftsJsonFile);
            
            if (gifts.isEmpty()) {
                return false;
            }
            
            return createResourcePackFromGifts(gifts);
            
        } catch (Exception e) {
            if (languageManager != null) {
                plugin.getLogger().severe(languageManager.getMessage("core.resourcepack.generating_failed"));
            } else {
                plugin.getLogger().severe("[ResourcePack] Error generating Resource Pack");
            }
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Create Resource Pack from gifts map
     */
    private boolean createResourcePackFromGifts(Map<Integer, GiftInfo> gifts) {
        // The build order matters. The temp tree is wiped and recreated, the logo is placed, gifts
        // are downloaded, gift providers are rebuilt from files actually on disk, both font files
        // are written, the tree is zipped, and the temp tree is deleted. Only after that are the
        // mapping saved and the server restarted. An exception skips saveMapping, so the YAML
        // keeps its previous gift_count and the next API call can try the build again.
        try {
            
            // Create Resource Pack structure
            File packDir = new File(plugin.getDataFolder(), "resourcepack/temp");
            // Leftovers from an earlier or aborted run are removed, so stale gift_*.png files from
            // another catalogue are neither counted nor zipped.
            if (packDir.exists()) {
                deleteDirectory(packDir);
            }
            // mkdirs results are not checked; if the directories cannot be created, the failure
            // shows up later as an IOException when files are written into them.
            packDir.mkdirs();
            
            // Create pack.mcmeta
            createPackMcmeta(packDir);
            
            // Create assets structure
            File giftsAssetsDir = new File(packDir, "assets/gifts");
            // Files under assets/gifts are addressed in the font JSON through the gifts namespace.
            // For example, gifts:gift_42.png resolves to assets/gifts/textures/gift_42.png.
            giftsAssetsDir.mkdirs();
            
            File texturesDir = new File(giftsAssetsDir, "textures");
            texturesDir.mkdirs();
            
            File minecraftAssetsDir = new File(packDir, "assets/minecraft");
            minecraftAssetsDir.mkdirs();
            
            // A synchronized list that receives the logo provider from addLogoToResourcePack and
            // the gift providers from downloadGiftsInParallel. The logo is placed first, so
            // logo.png already exists when the list is rebuilt below. Apart from the logo entry,
            // this list is not written out: the gift providers are regenerated from the mapping
            // instead.
            List<String> fontProviders = Collections.synchronizedList(new ArrayList<>());
            
            // Add Logo.png to resource pack first
            addLogoToResourcePack(texturesDir, fontProviders);
            
            // Download images and create textures (parallel processing)
            plugin.getLogger().info("[ResourcePack] Starting parallel download of " + Math.min(gifts.size(), MAX_GIFTS) + " gift images...");
            long startTime = System.currentTimeMillis();
            
            // Returns the number of gifts whose worker-side PNG check passed, which is also the
            // new size of giftIdToUnicode. This is the count reported in the final log message.
            int processed = downloadGiftsInParallel(gifts, texturesDir, fontProviders);
            
            long elapsedTime = System.currentTimeMillis() - startTime;
            plugin.getLogger().info("[ResourcePack] Downloaded " + processed + " images in " + (elapsedTime / 1000.0) + " seconds");
            
            // Verify all texture files before creating font providers
            int existingFiles = 0;
            // The name filter excludes logo.png, so only gift textures are counted. listFiles
            // returns null if the directory cannot be read, which leaves the count at 0; the count
            // is used only for logging.
            File[] textureFiles = texturesDir.listFiles((dir, name) -> name.startsWith("gift_") && name.endsWith(".png"));
            if (textureFiles != null) {
                existingFiles = textureFiles.length;
                plugin.getLogger().info("[ResourcePack] Found " + existingFiles + " texture files in textures directory");
            }
            
            // Rebuild fontProviders list based on actually existing files
            List<String> validatedFontProviders = new ArrayList<>();
            int skippedRebuild = 0;
            for (Map.Entry<Integer, Character> entry : giftIdToUnicode.entrySet()) {
                int giftId = entry.getKey();
                char unicode = entry.getValue();
                File textureFile = new File(texturesDir, "gift_" + giftId + ".png");
                
                if (textureFile.exists() && textureFile.length() > 0) {
                    boolean isValidPNG = false;
                    try (FileInputStream fis = new FileInputStream(textureFile)) {
                        byte[] header = new byte[8];
                        // Only the first four of the eight signature bytes are compared, and a
                        // read that returns fewer than eight bytes counts as invalid.
                        if (fis.read(header) == 8 &&
                            header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && 
                            header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                            isValidPNG = true;
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("[ResourcePack] Error validating PNG for gift " + giftId + " during rebuild: " + e.getMessage());
                    }
                    
                    if (isValidPNG) {
                        String texturePath = "gifts:gift_" + giftId + ".png";
                        validatedFontProviders.add(createFontProvider(unicode, texturePath));
                    } else {
                        skippedRebuild++;
                        plugin.getLogger().warning("[ResourcePack] Invalid PNG for gift " + giftId + " during rebuild, skipping");
                    }
                } else {
                    skippedRebuild++;
                    plugin.getLogger().warning("[ResourcePack] File missing for gift " + giftId + " during rebuild, skipping");
                }
            }
            
            // Add logo if it was successfully added
            File logoFile = new File(texturesDir, "logo.png");
            // The logo provider string is copied from fontProviders, where the logo loaders put
            // it, rather than rebuilt here. If logo.png exists but no provider mentioning it was
            // recorded, no logo glyph reaches the font file.
            if (logoFile.exists() && logoFile.length() > 0) {
                try {
                    try (FileInputStream fis = new FileInputStream(logoFile)) {
                        byte[] header = new byte[8];
                        if (fis.read(header) == 8 &&
                            header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && 
                            header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                            // Logo provider was already added during addLogoToResourcePack
                            // Just make sure it's in the list
                            for (String provider : fontProviders) {
                                // Matching is on the texture path text, and the loop stops at the
                                // first hit, so at most one logo provider is carried into
                                // validatedFontProviders.
                                if (provider.contains("logo.png")) {
                                    validatedFontProviders.add(provider);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[ResourcePack] Logo file invalid, skipping");
                }
            }
            
            // validatedFontProviders, not fontProviders, goes on to createGiftsFontFile, which
            // filters it again against the texture directory. After that, the minecraft default
            // font is written so that it references gifts:emojis.
            plugin.getLogger().info("[ResourcePack] Rebuilt font providers list: " + validatedFontProviders.size() + " valid providers (skipped " + skippedRebuild + " invalid/missing)");
            
            // Create Font File with fully validated fontProviders
            createGiftsFontFile(giftsAssetsDir, validatedFontProviders, texturesDir);
            
            // Create minecraft font file with reference to gifts:emojis
            createMinecraftFontFile(minecraftAssetsDir);
            
            // Final verification: Count actual texture files before ZIP creation
            File[] finalTextureFiles = texturesDir.listFiles((dir, name) -> name.startsWith("gift_") && name.endsWith(".png"));
            // Diagnostic only: this counts non-empty gift textures for the log and filters
            // nothing. Empty files are dropped later by addDirectoryToZip, and pack.mcmeta lands
            // at the ZIP root because entry names are taken relative to packDir.
            if (finalTextureFiles != null) {
                plugin.getLogger().info("[ResourcePack] Verifying " + finalTextureFiles.length + " texture files before ZIP creation");
                // Verify each file is valid
                int validFiles = 0;
                for (File textureFile : finalTextureFiles) {
                    if (textureFile.exists() && textureFile.length() > 0) {
                        validFiles++;
                    }
                }
                plugin.getLogger().info("[ResourcePack] " + validFiles + " texture files are valid and will be added to ZIP");
            }
            
            // Create ZIP file
            createZipFile(packDir, resourcePackFile);
            
            // Clean up temp directory
            deleteDirectory(packDir);
            
            // Save mapping
            saveMapping();
            
            // Reached only after the ZIP is written, the temp tree is deleted and the mapping is
            // saved. The count placeholder receives processed, the number of validated downloads.
            if (languageManager != null) {
                Map<String, String> replacements = Map.of("count", String.valueOf(processed));
                plugin.getLogger().info(languageManager.getMessage("core.resourcepack.generating_finished", replacements));
            } else {
                plugin.getLogger().info("[ResourcePack] Resource Pack generated successfully! (" + processed + " gifts processed)");
            }
            
            // Start ResourcePack server asynchronously
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> startResourcePackServer());
            
            // The server start is asynchronous, so true means the pack file and the mapping are
            // written, not that the server is already serving them.
            return true;
            
        } catch (Exception e) {
            if (languageManager != null) {
                plugin.getLogger().severe(languageManager.getMessage("core.resourcepack.generating_failed"));
            } else {
                plugin.getLogger().severe("[ResourcePack] Error generating Resource Pack");
            }
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Load gifts from the gift API
     */
    private Map<Integer, GiftInfo> loadGiftsFromAPI() {
        // Every failure returns an empty or partial map instead of throwing. A non-200 status, an
        // empty body, unparsable JSON, network errors and bad individual gifts are only logged.
        // Callers therefore cannot tell an outage from an empty catalogue.
        Map<Integer, GiftInfo> gifts = new HashMap<>();
        
        try {
            URL url = new URL(plugin.getConfig().getString("core.resourcepack.api_url", TIKTOK_GIFT_API_URL));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A browser-style User-Agent header is sent. The 10-second timeouts apply separately
            // to connecting and to each read, so a slowly trickling body can take longer in total.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            connection.setConnectTimeout(10000); // 10 seconds timeout
            connection.setReadTimeout(10000);
            
            int responseCode = connection.getResponseCode();
            // getResponseCode is what actually performs the request. For error statuses the body
            // is read from getErrorStream, which can be null when the server sent no body; the
            // resulting exception falls through to the generic handler at the end.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                plugin.getLogger().warning("[ResourcePack] API returned HTTP " + responseCode);
                // Read error stream
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    plugin.getLogger().warning("[ResourcePack] Error response: " + errorResponse.toString());
                }
                return gifts;
            }
            
            // Read JSON response
            StringBuilder response = new StringBuilder();
            // Lines are joined without separators. This does not change the JSON's meaning,
            // because newlines outside strings are only whitespace.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            
            // Parse JSON
            String jsonContent = response.toString();
            if (jsonContent.isEmpty()) {
                plugin.getLogger().warning("[ResourcePack] API returned empty response");
                return gifts;
            }
            
            // parseJson gives an empty map for malformed text, and that is treated here as a parse
            // failure.
            Object data = parseJson(jsonContent);
            if (data instanceof Map && ((Map<?, ?>) data).isEmpty()) {
                plugin.getLogger().warning("[ResourcePack] Failed to parse JSON response");
                return gifts;
            }
            
            // Find gifts array (try different paths)
            List<Map<String, Object>> giftList = findGiftsInJson(data);
            
            // findGiftsInJson has already collected gift objects from every envelope layout it
            // recognizes, so this count can include the same gift more than once.
            plugin.getLogger().info("[ResourcePack] Found " + giftList.size() + " gifts in API response");
            
            // Process gifts
            for (Map<String, Object> gift : giftList) {
                // Each gift has its own try/catch, so one malformed entry is logged and skipped
                // without stopping the rest of the list.
                try {
                    // Get gift ID (try different fields)
                    Object idObj = gift.get("tiktokId");
                    // ID keys are tried in a fixed order, starting with tiktokId; an entry with
                    // none of them is skipped without a log line.
                    if (idObj == null) idObj = gift.get("id");
                    if (idObj == null) idObj = gift.get("gift_id");
                    if (idObj == null) idObj = gift.get("giftId");
                    
                    if (idObj == null) {
                        continue;
                    }
                    
                    // Gson decodes JSON numbers inside an untyped Map as Double, so the Number
                    // branch truncates through intValue; for example, 5655.0 becomes 5655. A
                    // string ID such as "5655" is parsed, and a non-numeric string throws
                    // NumberFormatException, which is logged by the per-gift catch.
                    int giftId = (idObj instanceof Number) ? ((Number) idObj).intValue() : Integer.parseInt(idObj.toString());
                    
                    // Get gift name (try different fields, prefer German)
                    String name = getString(gift, "nameDe", null);
                    // Name fallback order: nameDe, then nameEn, then name, else the placeholder
                    // "Gift <id>". gift_name and giftName are read only while the result still
                    // equals that placeholder. Example: id 7 with only giftName "Rose" first
                    // yields "Gift 7", then "Rose". The name never decides whether a gift is kept.
                    if (name == null || name.isEmpty()) {
                        name = getString(gift, "nameEn", null);
                    }
                    if (name == null || name.isEmpty()) {
                        name = getString(gift, "name", "Gift " + giftId);
                    }
                    if (name.equals("Gift " + giftId)) {
                        name = getString(gift, "gift_name", name);
                    }
                    if (name.equals("Gift " + giftId)) {
                        name = getString(gift, "giftName", name);
                    }
                    
                    // Get image URL (try different fields)
                    String imageUrl = null;
                    // URL search order: image as a plain string; or, inside an image object,
                    // url_list[0], then url, then image_url; after that the top-level image_url,
                    // imageUrl, icon_url and iconUrl. Each later step runs only while the value is
                    // still null or empty, so the earliest non-empty candidate wins.
                    Object imageObj = gift.get("image");
                    if (imageObj instanceof String) {
                        imageUrl = imageObj.toString();
                    } else if (imageObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> image = (Map<String, Object>) imageObj;
                        // Try url_list[0] first
                        Object urlListObj = image.get("url_list");
                        if (urlListObj instanceof List && ((List<?>) urlListObj).size() > 0) {
                            // The first list element is stringified as is. A JSON null element
                            // throws here and is caught by the per-gift handler, which skips the
                            // gift.
                            imageUrl = ((List<?>) urlListObj).get(0).toString();
                        }
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = getString(image, "url", null);
                        }
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = getString(image, "image_url", null);
                        }
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "image_url", null);
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "imageUrl", null);
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "icon_url", null);
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "iconUrl", null);
                    }
                    
                    // Only add gift if it has an image URL
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        // Only gifts with an image URL are stored, so every GiftInfo that reaches
                        // the download step has a non-empty imageUrl. A repeated ID overwrites the
                        // earlier entry, so the later occurrence wins.
                        gifts.put(giftId, new GiftInfo(giftId, name, imageUrl));
                    }
                    
                } catch (Exception e) {
                    plugin.getLogger().warning("[ResourcePack] Error processing gift: " + e.getMessage());
                }
            }
            
            // The catch clauses below must stay ordered from specific to general:
            // UnknownHostException and SocketTimeoutException are IOException subclasses, and Java
            // rejects a subclass catch placed after its superclass.
            plugin.getLogger().info("[ResourcePack] Successfully loaded " + gifts.size() + " gifts from API");
            
        } catch (java.net.UnknownHostException e) {
            plugin.getLogger().warning("[ResourcePack] Could not connect to API");
        } catch (java.net.SocketTimeoutException e) {
            plugin.getLogger().warning("[ResourcePack] API request timed out");
        } catch (IOException e) {
            plugin.getLogger().warning("[ResourcePack] IO error loading from API");
        } catch (Exception e) {
            plugin.getLogger().warning("[ResourcePack] Error loading gifts from API");
        }
        
        return gifts;
    }
    
    /**
     * Load gifts from JSON file
     */
    private Map<Integer, GiftInfo> loadGiftsJson(File giftsJsonFile) {
        // Applies the same extraction rules as loadGiftsFromAPI to a local file. Unlike the API
        // path, every error is swallowed without a log line, and a missing file simply gives an
        // empty map.
        Map<Integer, GiftInfo> gifts = new HashMap<>();
        
        try {
            if (!giftsJsonFile.exists()) {
                return gifts;
            }
            
            // The whole file is read into memory, and new String decodes it with the platform
            // default charset.
            String jsonContent = new String(Files.readAllBytes(giftsJsonFile.toPath()));
            Object data = parseJson(jsonContent);
            
            // Gson returns null for blank input, and findGiftsInJson returns an empty list for
            // null because null matches neither of its branches.
            List<Map<String, Object>> giftList = findGiftsInJson(data);
            
            // Process gifts
            for (Map<String, Object> gift : giftList) {
                try {
                    // Get gift ID (try different fields)
                    Object idObj = gift.get("tiktokId");
                    // The ID, name and image rules here mirror loadGiftsFromAPI field for field.
                    // The two must change together, or the same catalogue would produce different
                    // gifts depending on where it was loaded from.
                    if (idObj == null) idObj = gift.get("id");
                    if (idObj == null) idObj = gift.get("gift_id");
                    if (idObj == null) idObj = gift.get("giftId");
                    
                    if (idObj == null) {
                        continue;
                    }
                    
                    int giftId = (idObj instanceof Number) ? ((Number) idObj).intValue() : Integer.parseInt(idObj.toString());
                    
                    // Get gift name (try different fields, prefer German)
                    String name = getString(gift, "nameDe", null);
                    if (name == null || name.isEmpty()) {
                        name = getString(gift, "nameEn", null);
                    }
                    if (name == null || name.isEmpty()) {
                        name = getString(gift, "name", "Gift " + giftId);
                    }
                    if (name.equals("Gift " + giftId)) {
                        name = getString(gift, "gift_name", name);
                    }
                    if (name.equals("Gift " + giftId)) {
                        name = getString(gift, "giftName", name);
                    }
                    
                    // Get image URL (try different fields)
                    String imageUrl = null;
                    Object imageObj = gift.get("image");
                    if (imageObj instanceof String) {
                        imageUrl = imageObj.toString();
                    } else if (imageObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> image = (Map<String, Object>) imageObj;
                        // Try url_list[0] first
                        Object urlListObj = image.get("url_list");
                        if (urlListObj instanceof List && ((List<?>) urlListObj).size() > 0) {
                            imageUrl = ((List<?>) urlListObj).get(0).toString();
                        }
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = getString(image, "url", null);
                        }
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = getString(image, "image_url", null);
                        }
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "image_url", null);
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "imageUrl", null);
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "icon_url", null);
                    }
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = getString(gift, "iconUrl", null);
                    }
                    
                    // Only add gift if it has an image URL
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        gifts.put(giftId, new GiftInfo(giftId, name, imageUrl));
                    }
                    
                } catch (Exception e) {
                    // Skip invalid gift
                }
            }
            
        } catch (Exception e) {
            // Skip invalid JSON
        }
        
        return gifts;
    }
    
    /**
     * Find gifts array in JSON (try different paths)
     */
    private List<Map<String, Object>> findGiftsInJson(Object obj) {
        // Accepts either a bare array or an object. For an object it does not stop at the first
        // match: gifts, data.gifts_info.frequently_used_gifts, data.gifts, data.pages[].gifts (or
        // data itself when it is an array), items and results are all appended in that order.
        // Non-object elements are skipped, and duplicates are later collapsed by gift ID, with the
        // last occurrence winning. Example: {gifts:[A], data:{gifts:[B]}} returns [A, B]. Any
        // other input returns an empty list.
        List<Map<String, Object>> gifts = new ArrayList<>();
        
        // Bare-array form: each object element is taken as one gift.
        if (obj instanceof List) {
            // Array of gifts: [{}, {}, ...]
            List<?> list = (List<?>) obj;
            for (Object item : list) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> giftMap = (Map<String, Object>) item;
                    gifts.add(giftMap);
                }
            }
            return gifts;
        } else if (obj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) obj;
            
            // Try json.gifts
            if (map.containsKey("gifts") && map.get("gifts") instanceof List) {
                List<?> giftsList = (List<?>) map.get("gifts");
                for (Object gift : giftsList) {
                    if (gift instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> giftMap = (Map<String, Object>) gift;
                        gifts.add(giftMap);
                    }
                }
            }
            
            // Try json.data
            if (map.containsKey("data")) {
                // data may be an object holding several sub-lists or may be the gift array itself;
                // any other type is ignored.
                Object dataObj = map.get("data");
                if (dataObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) dataObj;
                    
                    // Try gifts_info.frequently_used_gifts
                    if (data.containsKey("gifts_info")) {
                        Object giftsInfoObj = data.get("gifts_info");
                        if (giftsInfoObj instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> giftsInfo = (Map<String, Object>) giftsInfoObj;
                            if (giftsInfo.containsKey("frequently_used_gifts") && giftsInfo.get("frequently_used_gifts") instanceof List) {
                                List<?> frequentlyUsed = (List<?>) giftsInfo.get("frequently_used_gifts");
                                for (Object gift : frequentlyUsed) {
                                    if (gift instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> giftMap = (Map<String, Object>) gift;
                                        gifts.add(giftMap);
                                    }
                                }
                            }
                        }
                    }
                    
                    // Try json.data.gifts
                    if (data.containsKey("gifts") && data.get("gifts") instanceof List) {
                        List<?> giftsList = (List<?>) data.get("gifts");
                        for (Object gift : giftsList) {
                            if (gift instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> giftMap = (Map<String, Object>) gift;
                                gifts.add(giftMap);
                            }
                        }
                    }
                    
                    // Try json.data.pages[].gifts
                    if (data.containsKey("pages") && data.get("pages") instanceof List) {
                        // Paged layout: gifts from every page are appended in page order; pages
                        // without a gifts list contribute nothing.
                        List<?> pages = (List<?>) data.get("pages");
                        for (Object page : pages) {
                            if (page instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> pageMap = (Map<String, Object>) page;
                                if (pageMap.containsKey("gifts") && pageMap.get("gifts") instanceof List) {
                                    List<?> giftsList = (List<?>) pageMap.get("gifts");
                                    for (Object gift : giftsList) {
                                        if (gift instanceof Map) {
                                            @SuppressWarnings("unchecked")
                                            Map<String, Object> giftMap = (Map<String, Object>) gift;
                                            gifts.add(giftMap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (dataObj instanceof List) {
                    // json.data is the gift array
                    List<?> dataList = (List<?>) dataObj;
                    for (Object item : dataList) {
                        if (item instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> giftMap = (Map<String, Object>) item;
                            gifts.add(giftMap);
                        }
                    }
                }
            }
            
            // Try json.items
            if (map.containsKey("items") && map.get("items") instanceof List) {
                List<?> itemsList = (List<?>) map.get("items");
                for (Object item : itemsList) {
                    if (item instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) item;
                        gifts.add(itemMap);
                    }
                }
            }
            
            // Try json.results
            if (map.containsKey("results") && map.get("results") instanceof List) {
                List<?> resultsList = (List<?>) map.get("results");
                for (Object result : resultsList) {
                    if (result instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> resultMap = (Map<String, Object>) result;
                        gifts.add(resultMap);
                    }
                }
            }
        }
        
        return gifts;
    }
    
    /**
     * Parse JSON string to Map (using Gson)
     */
    private Object parseJson(String json) {
        // A new Gson is built per call. With Object.class as the target, Gson produces a map for
        // an object and a list for a bare array, with nested maps and lists, and stores numbers
        // as Double. Any exception from Gson yields an empty map instead of propagating.
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return gson.fromJson(json, Object.class);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }
    
    /**
     * Get string value from map
     */
    private String getString(Map<String, Object> map, String key, String defaultValue) {
        // Any non-null value is stringified, so a numeric JSON value comes back in Gson's Double
        // form; for example, 12 becomes "12.0". Only a missing key or a JSON null returns the
        // default.
        Object obj = map.get(key);
        return obj != null ? obj.toString() : defaultValue;
    }
    
    /**
     * Download gifts in parallel using thread pool
     * Only adds textures that are successfully downloaded
     */
    private int downloadGiftsInParallel(Map<Integer, GiftInfo> gifts, File texturesDir, List<String> fontProviders) {
        // Assigns characters to gifts in map iteration order, downloads each icon on a pool
        // thread, and collects the results on the calling thread by polling. Only tasks whose file
        // has a PNG header record a mapping in the concurrent temp maps. A failed gift leaves a
        // gap in the character sequence instead of shifting later gifts. After collection the
        // shared maps are replaced by the temp maps, and their size is returned.
        int processed = 0;
        
        // Determine thread count (based on CPU cores, between 5 and 20)
        int maxThreads = Math.min(20, Math.max(5, Runtime.getRuntime().availableProcessors() * 2));
        // Pool size is twice the core count, clamped to the range 5 to 20. Examples: 1 core gives
        // 5 threads, 4 cores give 8, 16 cores give 20.
        ExecutorService executor = Executors.newFixedThreadPool(maxThreads);
        
        // Track successful downloads
        List<Future<DownloadResult>> futures = new ArrayList<>();
        // Concurrent maps because pool threads write to them in parallel; the plain HashMap fields
        // are updated only after the collecting loop has ended.
        Map<Integer, Character> tempGiftIdToUnicode = new ConcurrentHashMap<>();
        Map<Character, Integer> tempUnicodeToGiftId = new ConcurrentHashMap<>();
        // Local copy of the counter. Every gift visited consumes a code, whether or not its
        // download later succeeds.
        int tempNextUnicode = nextUnicode;
        
        // Submit all download tasks
        for (Map.Entry<Integer, GiftInfo> entry : gifts.entrySet()) {
            if (tempNextUnicode - nextUnicode >= MAX_GIFTS) break;
            
            int giftId = entry.getKey();
            GiftInfo gift = entry.getValue();
            // The character is fixed at submit time, so assignments depend only on iteration order
            // and not on which download finishes first. Example: starting at 0xE000, the first
            // three gifts get 0xE000, 0xE001 and 0xE002 even if the second one fails. The logo's
            // character is skipped.
            if (tempNextUnicode == LOGO_UNICODE) {
                tempNextUnicode++;
            }
            char unicode = (char) tempNextUnicode++;
            
            if (gift.imageUrl != null && !gift.imageUrl.isEmpty()) {
                // URLs containing .webp are rewritten to .png before downloading, because
                // downloadImage keeps PNG bytes only.
                final String imageUrl = gift.imageUrl.contains(".webp") ? tryConvertWebPUrlToPNG(gift.imageUrl) : gift.imageUrl;
                
                // Each task writes only its own gift_<id>.png. Gift IDs are the keys of the source
                // map, so no two tasks share an output file.
                Future<DownloadResult> future = executor.submit(() -> {
                    File imageFile = downloadImage(imageUrl, texturesDir, "gift_" + giftId + ".png");
                    
                    // Runs on the worker thread. Only an exception while reading the header
                    // deletes the file; a readable file with a wrong header stays on disk and is
                    // filtered out later by the rebuild in createResourcePackFromGifts.
                    if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                        // Quick validation - just check if it's a valid PNG
                        try (FileInputStream fis = new FileInputStream(imageFile)) {
                            byte[] header = new byte[8];
                            // The temp maps are written only after the header matches, so a gift
                            // without a valid file never gets a mapping.
                            if (fis.read(header) == 8 &&
                                header[0] == (byte) 0x89 && header[1] == (byte) 0x50 &&
                                header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                                // Success - only add to maps if download succeeded
                                tempGiftIdToUnicode.put(giftId, unicode);
                                tempUnicodeToGiftId.put(unicode, giftId);
                                return new DownloadResult(giftId, unicode, true);
                            }
                        } catch (Exception e) {
                            // File exists but invalid - delete it
                            imageFile.delete();
                        }
                    }
                    // Failed - return result but don't add to maps
                    return new DownloadResult(giftId, unicode, false);
                });
                
                futures.add(future);
            }
        }
        
        // Shutdown executor and wait for completion
        executor.shutdown();
        try {
            // Wait for all tasks to complete
            int completed = 0;
            int total = futures.size();
            long lastProgressLog = System.currentTimeMillis();
            // Finished tasks that were already counted
            Set<Future<DownloadResult>> handled = new HashSet<>();
            
            // Polls all futures on each pass instead of blocking on them in order, so progress can
            // be logged while slow downloads are still pending; a pass with nothing new sleeps 100
            // ms. The handled set makes each finished task count exactly once across passes.
            // Example: with 300 tasks, after 150 are counted the next log line reads 150/300
            // (50.0%).
            while (completed < total) {
                boolean anyProgress = false;
                for (Future<DownloadResult> future : futures) {
                    if (future.isDone() && !handled.contains(future)) {
                        try {
                            // The future is already done, so get returns without waiting; an
                            // exception thrown inside the task surfaces as ExecutionException in
                            // the generic catch below.
                            DownloadResult result = future.get(1, java.util.concurrent.TimeUnit.SECONDS);
                            handled.add(future);
                            // The file is checked again on this thread before its provider is
                            // added. processed counts these providers, but the method returns the
                            // size of the temp map instead.
                            if (result.success) {
                                // Quick validation before including
                                File textureFile = new File(texturesDir, "gift_" + result.giftId + ".png");
                                if (textureFile.exists() && textureFile.length() > 0) {
                                    boolean isValidPNG = false;
                                    try (FileInputStream fis = new FileInputStream(textureFile)) {
                                        byte[] header = new byte[8];
                                        if (fis.read(header) == 8 &&
                                            header[0] == (byte) 0x89 && header[1] == (byte) 0x50 &&
                                            header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                                            isValidPNG = true;
                                        }
                                    } catch (Exception e) {
                                        plugin.getLogger().warning("[ResourcePack] Error validating PNG for gift " + result.giftId + ": " + e.getMessage());
                                    }
                                    
                                    if (isValidPNG) {
                                        String texturePath = "gifts:gift_" + result.giftId + ".png";
                                        // These providers go into the caller's shared list;
                                        // createResourcePackFromGifts later rebuilds the gift
                                        // providers from the mapping rather than reusing these
                                        // strings.
                                        fontProviders.add(createFontProvider(result.unicode, texturePath));
                                        processed++;
                                    }
                                }
                            }
                            completed++;
                            anyProgress = true;
                            
                            // Log progress every 2 seconds
                            if (System.currentTimeMillis() - lastProgressLog > 2000) {
                                // Progress messages are throttled to at most one every two
                                // seconds, measured from the previous message.
                                plugin.getLogger().info("[ResourcePack] Progress: " + completed + "/" + total + " (" + 
                                    String.format("%.1f", (completed * 100.0 / total)) + "%)");
                                lastProgressLog = System.currentTimeMillis();
                            }
                        } catch (java.util.concurrent.TimeoutException e) {
                            // Task timed out, continue with next
                        } catch (Exception e) {
                            plugin.getLogger().warning("[ResourcePack] Error downloading gift: " + e.getMessage());
                            handled.add(future);
                            // A failed task still counts as completed, which is what lets the loop
                            // end when some downloads throw.
                            completed++;
                        }
                    }
                }
                
                if (!anyProgress) {
                    // No progress, wait a bit
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Interruption ends the wait early and restores the interrupt flag for
                        // callers. awaitTermination below then throws at once, and the outer catch
                        // calls shutdownNow.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            // Ensure all threads are terminated with timeout protection
            if (!executor.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS)) {
                // In the normal path every future is already done, so awaitTermination returns
                // quickly; the 60-second bound matters only after an early exit from the loop.
                executor.shutdownNow();
            }
            
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Merge temp maps into main maps and update Unicode counter
        giftIdToUnicode.clear();
        // Both shared maps are emptied and refilled from the temp maps, so gifts mapped by an
        // earlier run but absent now lose their characters.
        unicodeToGiftId.clear();
        giftIdToUnicode.putAll(tempGiftIdToUnicode);
        unicodeToGiftId.putAll(tempUnicodeToGiftId);
        nextUnicode = tempNextUnicode;
        
        // Count successful processed gifts
        int finalCount = tempGiftIdToUnicode.size();
        // finalCount counts only gifts whose header check passed on a worker thread; gifts
        // rejected by the second check on this thread are still included.
        plugin.getLogger().info("[ResourcePack] Successfully processed " + finalCount + " gifts.");
        
        return finalCount;
    }
    
    /**
     * Result wrapper for parallel downloads
     */
    private static class DownloadResult {
        /**
         * Per-task outcome carried through the Future back to the collecting loop; success is true
         * only when the downloaded file's header matched PNG.
         */
        final int giftId;
        final char unicode;
        final boolean success;
        
        DownloadResult(int giftId, char unicode, boolean success) {
            this.giftId = giftId;
            this.unicode = unicode;
            this.success = success;
        }
    }
    
    /**
     * Download image from URL and save to file
     * Returns null if download fails or image is invalid
     */
    private File downloadImage(String imageUrl, File texturesDir, String filename) {
        // Buffers the whole response in memory, then writes the file only if the bytes carry the
        // full eight-byte PNG signature. Fewer than 8 bytes, WebP, JPEG, GIF or unknown data
        // returns null and leaves no file. Every exception also returns null, including a
        // malformed URL or an HTTP error status, which URL.openStream raises as an IOException.
        // Callers therefore only need to handle null.
        try {
            URL url = new URL(imageUrl);
            File imageFile = new File(texturesDir, filename);
            
            // Download image data; a host that stalls times out like the API request
            java.net.URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            byte[] imageData;
            try (InputStream in = connection.getInputStream();
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                
                byte[] buffer = new byte[4096];
                int bytesRead;
                
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                
                imageData = out.toByteArray();
            }
            
            if (imageData.length < 8) {
                // File too small, invalid
                return null;
            }
            
            // Detection is by leading magic bytes only; the URL's extension is never used.
            String fileType = detectImageType(imageData);
            
            // Reject WebP files
            if ("WEBP".equals(fileType)) {
                // WebP gets its own branch but ends like every other rejection; the URL rewrite in
                // downloadGiftsInParallel is the only attempt made to get PNG instead.
                return null;
            }
            
            // Only accept PNG files
            if ("PNG".equals(fileType)) {
                // This is the only place the file is created, so a returned File always holds this
                // download's complete PNG-signed payload.
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    out.write(imageData);
                }
                return imageFile;
            } else {
                // Invalid file type
                return null;
            }
            
        } catch (java.net.MalformedURLException e) {
            // Invalid URL - skip this download
            return null;
        } catch (Exception e) {
            // Other download errors - return null
            return null;
        }
    }
    
    /**
     * Detect image file type from binary data
     */
    private String detectImageType(byte[] imageData) {
        // Returns PNG, WEBP, JPEG, GIF or UNKNOWN by comparing magic bytes. Input shorter than 8
        // bytes is UNKNOWN before any check, so the length guard on the GIF test can never fail,
        // and the one on the WebP test only matters for 8 to 11 bytes.
        if (imageData.length < 8) {
            return "UNKNOWN";
        }
        
        // PNG: 89 50 4E 47 0D 0A 1A 0A
        if (imageData[0] == (byte) 0x89 && imageData[1] == (byte) 0x50 && 
            imageData[2] == (byte) 0x4E && imageData[3] == (byte) 0x47 &&
            imageData[4] == (byte) 0x0D && imageData[5] == (byte) 0x0A && 
            imageData[6] == (byte) 0x1A && imageData[7] == (byte) 0x0A) {
            return "PNG";
        }
        
        // WebP: 52 49 46 46 (RIFF) + 4 bytes size + 57 45 42 50 (WEBP)
        if (imageData.length >= 12 &&
            imageData[0] == (byte) 0x52 && imageData[1] == (byte) 0x49 &&
            imageData[2] == (byte) 0x46 && imageData[3] == (byte) 0x46 &&
            imageData[8] == (byte) 0x57 && imageData[9] == (byte) 0x45 &&
            imageData[10] == (byte) 0x42 && imageData[11] == (byte) 0x50) {
            return "WEBP";
        }
        
        // JPEG: FF D8 FF
        if (imageData[0] == (byte) 0xFF && imageData[1] == (byte) 0xD8 && 
            imageData[2] == (byte) 0xFF) {
            return "JPEG";
        }
        
        // GIF: 47 49 46 38 (GIF87a or GIF89a)
        if (imageData.length >= 6 &&
            imageData[0] == (byte) 0x47 && imageData[1] == (byte) 0x49 &&
            imageData[2] == (byte) 0x46 && imageData[3] == (byte) 0x38 &&
            (imageData[4] == (byte) 0x37 || imageData[4] == (byte) 0x39) &&
            imageData[5] == (byte) 0x61) {
            return "GIF";
        }
        
        return "UNKNOWN";
    }
    
    
    /**
     * Replace a .webp extension in the URL with .png
     */
    private String tryConvertWebPUrlToPNG(String webpUrl) {
        // String.replace swaps every occurrence; for example, icon.webp becomes icon.png. The
        // rewritten address may not exist, and its response is still type-checked by
        // downloadImage.
        if (!webpUrl.contains(".webp")) {
            return webpUrl;
        }
        
        return webpUrl.replace(".webp", ".png");
    }
    
    /**
     * Create pack.mcmeta
     */
    private void createPackMcmeta(File packDir) throws IOException {
        // pack.mcmeta marks the tree as a resource pack. pack_format is written as the literal 15,
        // and the description embeds VERSION. getBytes uses the platform default charset.
        File mcmetaFile = new File(packDir, "pack.mcmeta");
        String content = "{\n" +
            "  \"pack\": {\n" +
            "    \"pack_format\": 15,\n" +
            "    \"description\": \"Gift Icons Resource Pack v" + VERSION + "\"\n" +
            "  }\n" +
            "}";
        Files.write(mcmetaFile.toPath(), content.getBytes());
    }
    
    /**
     * Add Logo.png to resource pack
     */
    private void addLogoToResourcePack(File texturesDir, List<String> fontProviders) {
        // Try cached, downloaded or external logo first
        tryAlternativeLogoLoad(texturesDir, fontProviders);
        
        // Check if logo was already added by alternative method
        File logoFile = new File(texturesDir, "logo.png");
        // Returns early when tryAlternativeLogoLoad has already written a non-empty logo.png and
        // added its provider. Only otherwise does the method fall back to copying a Logo.png or
        // logo.png bundled in the JAR, adding a provider only when the copy starts with the PNG
        // signature.
        if (logoFile.exists() && logoFile.length() > 0) {
            return;
        }
        
        // Fallback: Standard JAR resource loading
        InputStream logoStream = null;
        try {
            // Try to load Logo.png from plugin resources (inside JAR):
            // 1. Try with leading slash (absolute path in JAR)
            // 2. Try without leading slash (relative to package)
            // 3. Try via ClassLoader
            
            String[] resourcePaths = {"/Logo.png", "/logo.png", "Logo.png", "logo.png"};
            
            // First try with Class.getResourceAsStream()
            for (String path : resourcePaths) {
                // Class.getResourceAsStream resolves a path with a leading slash from the
                // classpath root and a path without one relative to this class's package, so the
                // four spellings cover both casings in both places. The first stream found wins.
                try {
                    logoStream = getClass().getResourceAsStream(path);
                    if (logoStream != null) {
                        // Logo found via getResourceAsStream
                        break;
                    }
                } catch (Exception e) {
                    // Try next path
                }
            }
            
            // If not found, try via ClassLoader
            if (logoStream == null) {
                try {
                    // ClassLoader lookups are always root-relative, so only bare names are tried
                    // here.
                    logoStream = getClass().getClassLoader().getResourceAsStream("Logo.png");
                } catch (Exception e) {
                    // Not found
                }
                
                if (logoStream == null) {
                    try {
                        logoStream = getClass().getClassLoader().getResourceAsStream("logo.png");
                    } catch (Exception e) {
                        // Not found
                    }
                }
            }
            
            if (logoStream != null) {
                // Copy logo to textures folder
                File logoFileJar = new File(texturesDir, "logo.png");
                // The stream is copied through buffered streams into texturesDir/logo.png;
                // try-with-resources closes them before the file is reopened for verification.
                try (java.io.BufferedInputStream bis = new java.io.BufferedInputStream(logoStream);
                     FileOutputStream fos = new FileOutputStream(logoFileJar);
                     java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos)) {
                    
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    
                    bos.flush();
                    fos.flush();
                }
                
                // Verify file was written correctly
                if (logoFileJar.exists() && logoFileJar.length() != 0) {
                    // Unlike the gift checks, the read count is not verified. A file shorter than
                    // four bytes leaves zeros in the header array and fails the comparison.
                    try (FileInputStream fis = new FileInputStream(logoFileJar)) {
                        byte[] header = new byte[8];
                        fis.read(header);
                        if (header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && 
                            header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                            // Add logo font provider with Unicode character
                            fontProviders.add(createLogoFontProvider(LOGO_UNICODE, "gifts:logo.png"));
                        }
                    }
                }
            }
        } catch (java.util.zip.ZipException e) {
            // Any failure in the JAR fallback, whether a ZIP error or anything else, retries the
            // alternative loader.
            tryAlternativeLogoLoad(texturesDir, fontProviders);
        } catch (Exception e) {
            tryAlternativeLogoLoad(texturesDir, fontProviders);
        } finally {
            if (logoStream != null) {
                try {
                    logoStream.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Alternative method to load Logo
     * Tries multiple methods to find Logo.png
     * If not cached, downloads it from the asset host and saves it locally
     */
    private void tryAlternativeLogoLoad(File texturesDir, List<String> fontProviders) {
        // Tries sources in order: a cached Logo.png in the data folder; a download saved to that
        // cache; /Logo.png from the JAR, saved to the cache; then files beside the plugin JAR, in
        // the plugins folder, in the world container and in the working directory. Each success
        // copies into texturesDir/logo.png through copyLogoFile and returns. Every failure is
        // swallowed.
        try {
            // Try 1: Load from plugin's data folder (cached download)
            File cachedLogo = new File(plugin.getDataFolder(), "Logo.png");
            // The cache means the network download normally happens once; later runs reuse the
            // file until it is deleted.
            if (cachedLogo.exists() && cachedLogo.isFile() && cachedLogo.length() > 0) {
                copyLogoFile(cachedLogo, new File(texturesDir, "logo.png"), fontProviders);
                return;
            }
            
            // Try 2: Download Logo from the asset host
            String logoUrl = "https://assets.giftservice.example/minecraft-transparent.png";
            // The download is written straight into the cache file. If its first bytes are not the
            // PNG signature the file is deleted, so the existence check below fails and later
            // sources are tried.
            try {
                URL url = new URL(logoUrl);
                java.net.URLConnection connection = url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream is = connection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(cachedLogo);
                     java.io.BufferedInputStream bis = new java.io.BufferedInputStream(is);
                     java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos)) {
                    
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    
                    bos.flush();
                    
                    // Verify downloaded file is valid PNG
                    try (FileInputStream fis = new FileInputStream(cachedLogo)) {
                        byte[] header = new byte[8];
                        fis.read(header);
                        if (header[0] != (byte) 0x89 || header[1] != (byte) 0x50 || 
                            header[2] != (byte) 0x4E || header[3] != (byte) 0x47) {
                            // Not valid PNG, delete it
                            cachedLogo.delete();
                        }
                    }
                }
                
                // cachedLogo may be gone at this point, because the header check above deletes
                // invalid downloads.
                if (cachedLogo.exists() && cachedLogo.length() > 0) {
                    // Logo downloaded successfully, now copy it to textures
                    copyLogoFile(cachedLogo, new File(texturesDir, "logo.png"), fontProviders);
                    return;
                }
            } catch (Exception e) {
                // Download failed
            }
            
            // Try 3: Load from plugin JAR root via URL resource
            try {
                // This JAR copy is not header-checked before copyLogoFile, but copyLogoFile still
                // adds a provider only for PNG content.
                URL logoUrlResource = getClass().getResource("/Logo.png");
                if (logoUrlResource != null) {
                    // Save it to local folder for future use
                    try (InputStream is = logoUrlResource.openStream();
                         FileOutputStream fos = new FileOutputStream(cachedLogo);
                         java.io.BufferedInputStream bis = new java.io.BufferedInputStream(is);
                         java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos)) {
                        
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                        bos.flush();
                    }
                    // Now copy from saved file
                    copyLogoFile(cachedLogo, new File(texturesDir, "logo.png"), fontProviders);
                    return;
                }
            } catch (Exception e) {
                // Logo not found in JAR
            }
            
            
            // Try 4: Try to find Logo.png in plugin directory or alongside JAR
            File pluginJarFile = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            // The directory holding the plugin JAR is resolved from this class's code source;
            // going through toURI decodes escaped characters in the path. A failure here throws
            // into the outer catch and ends the search silently.
            File pluginDir = pluginJarFile.getParentFile();
            
            // Checked in array order, and the first existing non-empty file wins. The bare
            // File("Logo.png") resolves against the process working directory.
            File[] possibleLocations = {
                new File(pluginDir, "Logo.png"),
                new File(pluginDir, "logo.png"),
                new File(plugin.getDataFolder().getParentFile(), "Logo.png"),
                new File(plugin.getServer().getWorldContainer(), "Logo.png"),
                new File("Logo.png")
            };
            
            for (File logoSource : possibleLocations) {
                if (logoSource.exists() && logoSource.isFile() && logoSource.length() > 0) {
                    copyLogoFile(logoSource, new File(texturesDir, "logo.png"), fontProviders);
                    return;
                }
            }
            
        } catch (Exception e) {
            // Alternative loading failed, but continue
        }
    }
    
    /**
     * Copy Logo file from source to target
     */
    private void copyLogoFile(File source, File target, List<String> fontProviders) {
        // Overwrites target with source, then adds a 16-pixel logo provider for LOGO_UNICODE only
        // if the copy begins with the PNG signature. Every error is swallowed, leaving whatever
        // part of the target was already written.
        try {
            try (FileInputStream fis = new FileInputStream(source);
                 FileOutputStream fos = new FileOutputStream(target);
                 java.io.BufferedInputStream bis = new java.io.BufferedInputStream(fis);
                 java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos)) {
                
                byte[] buffer = new byte[8192];
                int bytesRead;
                
                while ((bytesRead = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                
                bos.flush();
            }
            
            // Verify copied file is valid PNG
            try (FileInputStream fis = new FileInputStream(target)) {
                byte[] header = new byte[8];
                fis.read(header);
                if (header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && 
                    header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                    // Valid PNG, add to font providers
                    fontProviders.add(createLogoFontProvider(LOGO_UNICODE, "gifts:logo.png"));
                }
            }
        } catch (Exception e) {
            // Copy failed
        }
    }
    
    /**
     * Create font provider JSON for Logo
     */
    private String createLogoFontProvider(char unicode, String texture) {
        String unicodeStr = "\\u" + String.format("%04X", (int) unicode);
        return "    {\n" +
            "      \"type\": \"bitmap\",\n" +
            "      \"file\": \"" + texture + "\",\n" +
            "      \"ascent\": 16,\n" + // Logo is smaller than gift icons
            "      \"height\": 16,\n" +
            "      \"chars\": [\"" + unicodeStr + "\"]\n" +
            "    }";
    }
    
    /**
     * Get Logo Unicode character
     */
    public char getLogoUnicode() {
        // A fixed character, independent of nextUnicode and the mapping file; it renders only if
        // the logo provider reached emojis.json.
        return LOGO_UNICODE;
    }
    
    /**
     * Create font provider JSON with gift icon size (32)
     */
    private String createFontProvider(char unicode, String texture) {
        // Same layout as the logo provider but with ascent and height 32. The texture string is
        // inserted without escaping, so it must not contain quotes; the gift paths built in this
        // class contain only the prefix, digits and .png.
        String unicodeStr = "\\u" + String.format("%04X", (int) unicode);
        return "    {\n" +
            "      \"type\": \"bitmap\",\n" +
            "      \"file\": \"" + texture + "\",\n" +
            "      \"ascent\": 32,\n" +
            "      \"height\": 32,\n" +
            "      \"chars\": [\"" + unicodeStr + "\"]\n" +
            "    }";
    }
    
    /**
     * Create emojis.json font file
     * Only includes providers for existing texture files
     */
    private void createGiftsFontFile(File giftsAssetsDir, List<String> fontProviders, File texturesDir) throws IOException {
        // Filters fontProviders in two passes, both by parsing the file value out of each provider
        // string. Pass one keeps a gift provider only if its gift_<id>.png is listed in
        // texturesDir and has a PNG header, and keeps every other provider. Pass two checks again
        // that gift and logo files are non-empty, keeps entries it does not recognize, and drops
        // entries whose ID cannot be parsed or whose check throws. The survivors are joined into
        // the providers array of emojis.json.
        File fontsDir = new File(giftsAssetsDir, "font");
        fontsDir.mkdirs();
        
        // Ensure all referenced texture files exist
        // This prevents the font file from referencing non-existent PNG files
        List<String> validFontProviders = new ArrayList<>();
        int skippedCount = 0;
        
        // Build set of all existing texture file names
        Set<String> existingTextures = new HashSet<>();
        // Listing the directory once up front turns each existence check into a set lookup.
        File[] textureFiles = texturesDir.listFiles((dir, name) -> name.startsWith("gift_") && name.endsWith(".png"));
        if (textureFiles != null) {
            for (File textureFile : textureFiles) {
                existingTextures.add(textureFile.getName());
            }
        }
        
        plugin.getLogger().info("[ResourcePack] Found " + existingTextures.size() + " texture files to validate against " + fontProviders.size() + " font providers");
        
        // Filter fontProviders: only include if texture file exists
        for (String provider : fontProviders) {
            try {
                // Extract file path from JSON: "file": "gifts:gift_123.png"
                int fileFieldStart = provider.indexOf("\"file\":");
                // Example: for "file": "gifts:gift_123.png", the search starts 7 characters past
                // the key, the length of "file":, and finds the value's opening quote. The value
                // runs up to the closing quote, giving gifts:gift_123.png, and then the ID string
                // 123.
                if (fileFieldStart >= 0) {
                    int fileValueStart = provider.indexOf("\"", fileFieldStart + 7) + 1;
                    int fileValueEnd = provider.indexOf("\"", fileValueStart);
                    if (fileValueEnd > fileValueStart) {
                        String fileValue = provider.substring(fileValueStart, fileValueEnd);
                        
                        // Extract file name from "gifts:gift_123.png" or "gifts:gift_123"
                        if (fileValue.startsWith("gifts:gift_")) {
                            String giftIdStr = fileValue.substring("gifts:gift_".length());
                            // Remove .png if present
                            if (giftIdStr.endsWith(".png")) {
                                giftIdStr = giftIdStr.substring(0, giftIdStr.length() - 4);
                            }
                            
                            try {
                                // The ID is re-formatted, so a value such as 007 would look for
                                // gift_7.png. A gifts:gift_ value whose remainder is not an
                                // integer is kept in this pass but dropped by the second pass.
                                int giftId = Integer.parseInt(giftIdStr);
                                String expectedFileName = "gift_" + giftId + ".png";
                                
                                // Check if texture file exists
                                if (!existingTextures.contains(expectedFileName)) {
                                    skippedCount++;
                                    plugin.getLogger().warning("[ResourcePack] Texture file missing for gift " + giftId + " (" + expectedFileName + "), removing from font file");
                                    continue; // Skip this provider
                                }
                                
                                // Additional validation: Check if file is actually a valid PNG
                                File textureFile = new File(texturesDir, expectedFileName);
                                if (textureFile.exists() && textureFile.length() > 0) {
                                    // Quick PNG header check
                                    try (FileInputStream fis = new FileInputStream(textureFile)) {
                                        byte[] header = new byte[8];
                                        if (fis.read(header) == 8 &&
                                            header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && 
                                            header[2] == (byte) 0x4E && header[3] == (byte) 0x47) {
                                            // Valid PNG, include provider
                                            validFontProviders.add(provider);
                                        } else {
                                            skippedCount++;
                                            plugin.getLogger().warning("[ResourcePack] Invalid PNG file for gift " + giftId + ", removing from font file");
                                        }
                                    }
                                } else {
                                    skippedCount++;
                                    plugin.getLogger().warning("[ResourcePack] Texture file missing for gift " + giftId + ", removing from font file");
                                }
                            } catch (NumberFormatException e) {
                                // Not a gift provider, include it anyway
                                validFontProviders.add(provider);
                            }
                        } else {
                            // Not a gift provider (might be logo), include it anyway
                            validFontProviders.add(provider);
                        }
                    } else {
                            // A file key with no closing quote on its value is kept unchanged.
                            validFontProviders.add(provider);
                    }
                } else {
                    // Can't parse, include anyway
                    validFontProviders.add(provider);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[ResourcePack] Error parsing font provider, including anyway: " + e.getMessage());
                validFontProviders.add(provider); // Include if we can't parse
            }
        }
        
        if (skippedCount > 0) {
            plugin.getLogger().warning("[ResourcePack] Skipped " + skippedCount + " font providers due to missing or invalid texture files");
        }
        
        // Final check: Double-check that all referenced texture files actually exist
        // Filter validFontProviders (which includes logo)
        File emojisFont = new File(fontsDir, "emojis.json");
        // Second pass. Unlike the first, an exception here drops the provider instead of keeping
        // it.
        List<String> finalValidProviders = new ArrayList<>();
        
        for (String provider : validFontProviders) {
            try {
                int fileFieldStart = provider.indexOf("\"file\":");
                if (fileFieldStart >= 0) {
                    int fileValueStart = provider.indexOf("\"", fileFieldStart + 7) + 1;
                    int fileValueEnd = provider.indexOf("\"", fileValueStart);
                    if (fileValueEnd > fileValueStart) {
                        String fileValue = provider.substring(fileValueStart, fileValueEnd);
                        
                        if (fileValue.startsWith("gifts:gift_")) {
                            // Extract gift ID
                            String giftIdStr = fileValue.substring("gifts:gift_".length());
                            if (giftIdStr.endsWith(".png")) {
                                giftIdStr = giftIdStr.substring(0, giftIdStr.length() - 4);
                            }
                            
                            try {
                                int giftId = Integer.parseInt(giftIdStr);
                                File textureFile = new File(texturesDir, "gift_" + giftId + ".png");
                                
                                // Final check: file must exist and be non-empty
                                if (textureFile.exists() && textureFile.length() > 0) {
                        finalValidProviders.add(provider);
                                } else {
                                    plugin.getLogger().warning("[ResourcePack] Final check: Texture file missing for gift " + giftId + ", removing from font file");
                                }
                            } catch (NumberFormatException e) {
                                // Unparseable gift ID, skip this provider
                            }
                        } else {
                            // Not a gift, might be logo - check if it's logo and verify it exists
                            if (fileValue.startsWith("gifts:logo")) {
                                // Logo entries are recognized by the gifts:logo prefix and kept
                                // only if texturesDir/logo.png is non-empty.
                                File logoFile = new File(texturesDir, "logo.png");
                                if (logoFile.exists() && logoFile.length() > 0) {
                                    finalValidProviders.add(provider);
                                } else {
                                    plugin.getLogger().warning("[ResourcePack] Final check: Logo file missing, removing from font file");
                                }
                            } else {
                                // Unknown file type - keep it
                                finalValidProviders.add(provider);
                            }
                        }
                    } else {
                        // Can't parse, include anyway
                        finalValidProviders.add(provider);
                    }
                } else {
                    // Can't parse, include anyway
                    finalValidProviders.add(provider);
                }
            } catch (Exception e) {
                // A provider whose check throws is logged and left out of the output.
                plugin.getLogger().warning("[ResourcePack] Error in final validation, skipping provider: " + e.getMessage());
                // On error, skip this provider
            }
        }
        
        StringBuilder content = new StringBuilder("{\n  \"providers\": [\n");
        
        // With no providers the output is an empty providers array, which is still valid JSON, so
        // the pack loads without gift glyphs.
        if (finalValidProviders.isEmpty()) {
            plugin.getLogger().warning("[ResourcePack] No valid font providers to add! Font file will be empty.");
            content.append("\n  ]\n}");
        } else {
        // Commas go only between entries, never after the last one, because JSON forbids a
        // trailing comma. Example with three providers: p0, comma, p1, comma, p2.
        for (int i = 0; i < finalValidProviders.size(); i++) {
            content.append(finalValidProviders.get(i));
            if (i < finalValidProviders.size() - 1) {
                content.append(",\n");
            }
        }
            content.append("\n  ]\n}");
        }
        
        Files.write(emojisFont.toPath(), content.toString().getBytes());
        
        if (emojisFont.exists() && emojisFont.length() != 0) {
            plugin.getLogger().info("[ResourcePack] Font file created successfully: " + emojisFont.getAbsolutePath() + " (" + emojisFont.length() + " bytes)");
        } else {
            plugin.getLogger().severe("[ResourcePack] ERROR: Font file was not created or is empty!");
        }
        // Log first provider as sample for debugging
        if (finalValidProviders.size() > 0 && finalValidProviders.size() <= 5) {
            // The sample is logged only for lists of one to five providers and is cut to its first
            // 100 characters.
            plugin.getLogger().info("[ResourcePack] Sample providers: " + finalValidProviders.get(0).substring(0, Math.min(100, finalValidProviders.get(0).length())));
        }
        plugin.getLogger().info("[ResourcePack] Created font file with " + finalValidProviders.size() + " providers (filtered from " + fontProviders.size() + " original, " + validFontProviders.size() + " after first validation)");
    }
    
    /**
     * Create minecraft:default font file with reference to gifts:emojis
     */
    private void createMinecraftFontFile(File minecraftAssetsDir) throws IOException {
        // Overrides the minecraft:default font with a list of references. gifts:emojis comes
        // first, followed by the standard include/space, include/default (with the non-uniform
        // filter) and include/unifont sets. Chat text keeps its usual glyphs, and private-use gift
        // characters come from emojis.json. The id gifts:emojis resolves to
        // assets/gifts/font/emojis.json.
        File fontsDir = new File(minecraftAssetsDir, "font");
        fontsDir.mkdirs();
        
        File defaultFont = new File(fontsDir, "default.json");
        StringBuilder content = new StringBuilder("{\n  \"providers\": [\n");
        content.append("    {\n");
        content.append("      \"type\": \"reference\",\n");
        content.append("      \"id\": \"gifts:emojis\"\n");
        content.append("    },\n");
        content.append("    {\n");
        content.append("      \"type\": \"reference\",\n");
        content.append("      \"id\": \"minecraft:include/space\"\n");
        content.append("    },\n");
        content.append("    {\n");
        content.append("      \"type\": \"reference\",\n");
        content.append("      \"id\": \"minecraft:include/default\",\n");
        content.append("      \"filter\": {\n");
        content.append("        \"uniform\": false\n");
        content.append("      }\n");
        content.append("    },\n");
        content.append("    {\n");
        content.append("      \"type\": \"reference\",\n");
        content.append("      \"id\": \"minecraft:include/unifont\"\n");
        content.append("    }\n");
        content.append("  ]\n}");
        
        Files.write(defaultFont.toPath(), content.toString().getBytes());
        plugin.getLogger().info("[ResourcePack] Created default.json with gifts:emojis reference");
    }
    
    /**
     * Create ZIP file from directory
     */
    private void createZipFile(File sourceDir, File zipFile) throws IOException {
        // Creates the parent directory first, because the resourcepack folder may not exist on a
        // first run. Closing the ZipOutputStream through try-with-resources also writes the ZIP's
        // central directory.
        zipFile.getParentFile().mkdirs();
        
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addDirectoryToZip(sourceDir, sourceDir, zos);
        }
    }
    
    /**
     * Recursively add directory contents to ZIP
     */
    private void addDirectoryToZip(File sourceDir, File currentDir, ZipOutputStream zos) throws IOException {
        // Recurses depth first and adds entries for files only, so directories appear implicitly
        // through the entry paths. If listFiles returns null for an unreadable directory, nothing
        // is added from it.
        File[] files = currentDir.listFiles();
        if (files == null) return;
        
        for (File file : files) {
            if (file.isDirectory()) {
                addDirectoryToZip(sourceDir, file, zos);
            } else {
                // Entry names are relative to the root, with backslashes turned into slashes
                // because ZIP entry names use forward slashes. On Windows the font file would
                // otherwise be stored as assets\gifts\font\emojis.json.
                String entryName = sourceDir.toPath().relativize(file.toPath()).toString().replace("\\", "/");
                
                // Skip empty files
                if (file.length() == 0) {
                    // Zero-length files are left out, so an empty texture never reaches the pack,
                    // even if a provider for it survived filtering.
                    plugin.getLogger().warning("[ResourcePack] Skipping empty file: " + entryName);
                    continue;
                }
                
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                // Ensure entire file is read
                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    long totalBytes = 0;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                    }
                    // Log texture files for debugging
                    if (entryName.contains("gift_") && entryName.endsWith(".png")) {
                        plugin.getLogger().fine("[ResourcePack] Added texture to ZIP: " + entryName + " (" + totalBytes + " bytes)");
                    }
                }
                zos.closeEntry();
            }
        }
    }
    
    /**
     * Save gift ID to Unicode mapping
     */
    private void saveMapping() throws IOException {
        // Writes mapping.<giftId> as the character code in int form for each entry, plus version
        // and gift_count, replacing the whole file. Example: gift 5655 on 0xE003 is stored as
        // mapping.5655: 57347. gift_count is the value generateResourcePackFromAPI compares on its
        // next call.
        File mappingFile = new File(plugin.getDataFolder(), "resourcepack/gift-mapping.yml");
        mappingFile.getParentFile().mkdirs();
        
        org.bukkit.configuration.file.FileConfiguration config = new org.bukkit.configuration.file.YamlConfiguration();
        
        for (Map.Entry<Integer, Character> entry : giftIdToUnicode.entrySet()) {
            config.set("mapping." + entry.getKey(), (int) entry.getValue());
        }
        
        config.set("version", VERSION);
        config.set("gift_count", giftIdToUnicode.size());
        
        config.save(mappingFile);
    }
    
    /**
     * Get saved gift count from mapping file
     */
    private int getSavedGiftCount() {
        // Returns 0 for a missing file, a missing key or a load failure. 0 never equals the size
        // of a non-empty gift map, so all of these cases force a rebuild.
        File mappingFile = new File(plugin.getDataFolder(), "resourcepack/gift-mapping.yml");
        if (!mappingFile.exists()) {
            return 0;
        }
        
        try {
            org.bukkit.configuration.file.FileConfiguration config = 
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(mappingFile);
            return config.getInt("gift_count", 0);
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Load Unicode mapping
     */
    public void loadMapping() {
        // Restores both lookup maps from gift-mapping.yml without downloading or regenerating
        // anything; nextUnicode is not read back. A missing file leaves the current mappings
        // untouched, because clearing happens only after the file has loaded.
        File mappingFile = new File(plugin.getDataFolder(), "resourcepack/gift-mapping.yml");
        if (!mappingFile.exists()) {
            plugin.getLogger().info("[ResourcePack] Mapping file does not exist: " + mappingFile.getAbsolutePath());
            return;
        }
        
        try {
            org.bukkit.configuration.file.FileConfiguration config = 
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(mappingFile);
            
            // Clear existing mappings
            giftIdToUnicode.clear();
            unicodeToGiftId.clear();
            
            if (config.contains("mapping")) {
                int loadedCount = 0;
                // getKeys(false) returns only the direct children of mapping, which are the gift
                // IDs; a non-numeric key is logged and skipped.
                for (String key : config.getConfigurationSection("mapping").getKeys(false)) {
                    try {
                        int giftId = Integer.parseInt(key);
                        int unicode = config.getInt("mapping." + key);
                        // The stored int is cast back to char, keeping its low 16 bits. For
                        // example, 57347 becomes 0xE003, matching what saveMapping wrote.
                        char unicodeChar = (char) unicode;
                        giftIdToUnicode.put(giftId, unicodeChar);
                        unicodeToGiftId.put(unicodeChar, giftId);
                        loadedCount++;
                    } catch (NumberFormatException e) {
                        plugin.getLogger().warning("[ResourcePack] Invalid gift ID in mapping: " + key);
                    }
                }
                plugin.getLogger().info("[ResourcePack] Loaded " + loadedCount + " gift mappings from file");
            } else {
                plugin.getLogger().warning("[ResourcePack] Mapping file exists but contains no 'mapping' section");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[ResourcePack] Fehler beim Laden des Mappings: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Get Unicode character for gift ID
     */
    public Character getUnicodeForGift(int giftId) {
        // Returns null when the gift has no glyph, whether it was never loaded or its download
        // failed, so callers must handle null. The miss is logged at FINE level only.
        Character unicode = giftIdToUnicode.get(giftId);
        if (unicode == null) {
            plugin.getLogger().fine("[ResourcePack] No Unicode mapping found for gift ID: " + giftId + " (Total mappings: " + giftIdToUnicode.size() + ")");
        }
        return unicode;
    }
    
    /**
     * Get gift ID for Unicode character
     */
    public Integer getGiftIdForUnicode(char unicode) {
        // Reverse lookup; returns null for characters that are not in the current mapping.
        return unicodeToGiftId.get(unicode);
    }
    
    /**
     * Get Resource Pack file
     */
    public File getResourcePackFile() {
        return resourcePackFile;
    }
    
    /**
     * Get Resource Pack Server URL
     */
    public String getResourcePackServerUrl() {
        // Null until startResourcePackServer has created a server instance; after that, the
        // instance's own URL is returned.
        if (resourcePackServer == null) {
            return null;
        }
        return resourcePackServer.getServerUrl();
    }
    
    /**
     * Get Resource Pack URL (alias for server URL)
     */
    public String getResourcePackUrl() {
        return getResourcePackServerUrl();
    }
    
    /**
     * Send Resource Pack to player
     */
    public void sendResourcePack(Player player, String resourcePackUrl) {
        // Has four outcomes. An offline or null player is ignored, and an empty URL is only
        // logged. A missing or stopped server triggers an asynchronous start and, if that
        // succeeds, sends the server's own URL without a hash. Otherwise the given URL is sent one
        // second later, together with the SHA-1 of the current pack file.
        if (player == null || !player.isOnline()) {
            return;
        }
        
        if (resourcePackUrl == null || resourcePackUrl.isEmpty()) {
            if (languageManager != null) {
                plugin.getLogger().warning(languageManager.getMessage("core.resourcepack.url_empty"));
            } else {
                plugin.getLogger().warning("[ResourcePack] Resource Pack URL is empty!");
            }
            return;
        }
        
        // Ensure ResourcePack server is running before sending
        if (resourcePackServer == null || !resourcePackServer.isRunning()) {
            if (languageManager != null) {
                plugin.getLogger().warning(languageManager.getMessage("core.resourcepack.server_not_running"));
            } else {
                plugin.getLogger().warning("[ResourcePack] Resource Pack Server not running! Starting server...");
            }
            
            // The server start runs off the main thread. The follow-up setResourcePack is
            // scheduled back with runTask because Bukkit player methods are meant to be called on
            // the main thread.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                startResourcePackServer();
                if (resourcePackServer != null && resourcePackServer.isRunning()) {
                    String serverUrl = resourcePackServer.getServerUrl();
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            // This path sends the newly started server's URL, not the
                            // resourcePackUrl argument, and sends it without a hash.
                            player.setResourcePack(serverUrl);
                        }
                    });
                } else {
                    if (languageManager != null) {
                        plugin.getLogger().severe(languageManager.getMessage("core.resourcepack.server_start_failed"));
                    } else {
                        plugin.getLogger().severe("[ResourcePack] Could not start Resource Pack Server!");
                    }
                }
            });
            return;
        }
        
        // Send the given URL with a 1 second delay
        // Runs on the main thread after 20 ticks, one second at the normal tick rate. The player's
        // online state is checked again because the player may have left during the delay.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (player != null && player.isOnline()) {
                    try {
                        // Calculate SHA-1 hash of the file
                        byte[] hash = null;
                        // The hash is computed from the file at send time, so it matches the ZIP
                        // currently on disk; SHA-1 is the digest the client uses to verify a pack.
                        // A missing file aborts the send entirely.
                        if (resourcePackFile.exists()) {
                            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
                            try (FileInputStream fis = new FileInputStream(resourcePackFile)) {
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = fis.read(buffer)) != -1) {
                                    digest.update(buffer, 0, bytesRead);
                                }
                                hash = digest.digest();
                            }
                        } else {
                            if (languageManager != null) {
                                Map<String, String> fileReplacements = Map.of("file", resourcePackFile.getAbsolutePath());
                                plugin.getLogger().warning(languageManager.getMessage("core.resourcepack.file_not_found", fileReplacements));
                            } else {
                                plugin.getLogger().warning("[ResourcePack] Resource Pack file does not exist: " + resourcePackFile.getAbsolutePath());
                            }
                            return;
                        }
                        
                        if (hash != null) {
                            player.setResourcePack(resourcePackUrl, hash);
                        } else {
                            player.setResourcePack(resourcePackUrl);
                        }
                    } catch (Exception e) {
                        if (languageManager != null) {
                            Map<String, String> errorReplacements = Map.of(
                                "player", player.getName(),
                                "error", String.valueOf(e.getMessage())
                            );
                            plugin.getLogger().severe(languageManager.getMessage("core.resourcepack.send_error", errorReplacements));
                        } else {
                            plugin.getLogger().severe("[ResourcePack] Error sending Resource Pack to " + player.getName() + ": " + e.getMessage());
                        }
                        e.printStackTrace();
                    }
                }
            }
        }, 20L); // 1 second delay
        
    }
    
    /**
     * Send Resource Pack to all online players
     */
    public void sendResourcePackToAll(String resourcePackUrl) {
        // Delegates per player, so each player gets a separate one-second delayed task with its
        // own hash computation.
        for (Player player : Bukkit.getOnlinePlayers()) {
            sendResourcePack(player, resourcePackUrl);
        }
    }
    
    /**
     * Start ResourcePack Server
     */
    private synchronized void startResourcePackServer() {
        // Any running instance is stopped before a new one is created for the same file, so
        // repeated calls replace servers instead of stacking them.
        if (resourcePackServer != null && resourcePackServer.isRunning()) {
            resourcePackServer.stop();
        }
        
        // The field is reassigned before start, so a failed start leaves a non-null instance that
        // is not running, which sendResourcePack treats as needing another start.
        resourcePackServer = new ResourcePackServer(plugin, resourcePackFile);
        
        if (!resourcePackServer.start()) {
            if (languageManager != null) {
                plugin.getLogger().warning(languageManager.getMessage("core.resourcepack.server_start_failed"));
            } else {
                plugin.getLogger().warning("[ResourcePack] Resource Pack Server could not be started!");
            }
        }
    }
    
    /**
     * Stop ResourcePack Server
     */
    public synchronized void stopResourcePackServer() {
        // The reference is kept after stopping. sendResourcePack then sees a server that is not
        // running and starts a new instance.
        if (resourcePackServer != null) {
            resourcePackServer.stop();
        }
    }
    
    /**
     * Delete directory recursively
     */
    private void deleteDirectory(File directory) {
        // Children are deleted before the directory itself, because File.delete fails on a
        // non-empty directory. Individual failures are ignored, so a locked file can leave part of
        // the tree behind.
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            directory.delete();
        }
    }
    
    /**
     * Gift info class
     */
    private static class GiftInfo {
        /**
         * Plain holder filled by the loaders; in this class only imageUrl is read later, by the
         * download step.
         */
        int id;
        String name;
        String imageUrl;
        
        GiftInfo(int id, String name, String imageUrl) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }
    }
}
