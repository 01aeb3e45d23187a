/*
 * Checks both placeholder forms that getMessage accepts in one running plugin. A bare name such as
 * module fills its braced placeholder. A key already written with braces, such as {key}, is
 * replaced as it stands.
 */
package com.tortadex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortadex.webhook.core.LanguageManager;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {

    @Test
    void bareNamesFillTheirPlaceholderAndBracedKeysAreUsedAsTheyAre(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, Map.of()).start()) {
            LanguageManager language = s.plugin.getLanguageManager();
            assertEquals("Download of module Stopwatch failed.",
                language.getMessage("core.modules.download_failed", Map.of("module", "Stopwatch")));
            assertEquals("Key: abc", language.getMessage("core.api.key_display", Map.of("{key}", "abc")));
        }
    }
}
