/*
 * Checks several rules without any server. These cover SyncSetting's getters on missing or blank
 * values, and whether every field of the first settings.yaml form binds through
 * SyncService.loadSetting and the file fetcher. They also cover how
 * LinkCollectorService.normalizeRemoteItems drops and fills pulled items.
 */
package la.nilai.friendlinksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import halo.FileSettingFetcher;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.nilai.friendlinksync.service.LinkCollectorService;
import la.nilai.friendlinksync.service.SyncService;
import la.nilai.friendlinksync.setting.SyncSetting;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: setting fallbacks, the settings form, and pulled item normalizing.
 */
class SyncRulesTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void settingFallsBackOnNullFormsAndBlankValuesAndTrims() {
        var setting = new SyncSetting();
        setting.setApi(null);
        setting.setLinks(null);
        // With both forms null, each getter is expected to give its fallback: the default API
        // base, an empty key and token, and the friends group.
        assertEquals(List.of("https://api.acme.example/api/v1", "", "", "friends"), values(setting));

        setting.setApi(new SyncSetting.ApiForm());
        setting.setLinks(new SyncSetting.LinksForm());
        setting.getApi().setApiBase(" \t ");
        setting.getApi().setAccessKey(null);
        setting.getApi().setAccessToken(" token ");
        setting.getLinks().setLinkGroup(" ");
        // A blank apiBase and linkGroup fall back, a null key gives "", and the token keeps its
        // spaces, so only the base and group are expected to be trimmed.
        assertEquals(List.of("https://api.acme.example/api/v1", "", " token ", "friends"), values(setting));

        setting.getApi().setApiBase(" http://localhost:1/api/v1 ");
        setting.getLinks().setLinkGroup(" mine ");
        // A non-blank base and group are expected to be trimmed, not replaced.
        assertEquals(List.of("http://localhost:1/api/v1", "", " token ", "mine"), values(setting));
    }

    @Test
    void settingsFormDeclaresTheFetchedGroupWithFieldsThatBind(@TempDir Path dir) throws Exception {
        // Takes the first form and gives each field the value "v-" plus its name, under its
        // group's name, so a field that binds to the wrong property shows in the assertion.
        var form = new YAMLMapper().readTree(getClass().getResource("/extensions/settings.yaml")).at("/spec/forms/0");
        var values = mapper.createObjectNode();
        for (JsonNode group : form.get("formSchema")) {
            for (JsonNode field : group.get("children")) {
                String name = field.get("name").asText();
                values.withObject("/" + group.get("name").asText()).put(name, "v-" + name);
            }
        }
        var file = dir.resolve("settings.json");
        // The file maps the form's setting group to those values, the shape FileSettingFetcher
        // reads.
        mapper.writeValue(file.toFile(), Map.of(form.get("group").asText(), values));

        // Only the setting fetcher is given, and the other collaborators are null, as loadSetting
        // is expected to need none of them.
        var setting = new SyncService(new FileSettingFetcher(mapper, file), null, null, null).loadSetting().block();
        assertEquals(List.of("v-apiBase", "v-accessKey", "v-accessToken", "v-linkGroup"), values(setting));
    }

    @Test
    void normalizeRemoteItemsSkipsBadEntriesAndDefaultsOnlyAbsentKeys() {
        // Built with null, as normalizing is expected to need no collaborator; a null list is
        // expected to give an empty one.
        var collector = new LinkCollectorService(null);
        assertEquals(List.of(), collector.normalizeRemoteItems(null));

        var nullName = new HashMap<String, Object>();
        nullName.put("url", "https://b.example");
        nullName.put("name", null);
        var items = collector.normalizeRemoteItems(
                List.of("not a map", Map.of("url", " "), Map.of("name", "no url"), Map.of("url", "a.example"), nullName));
        assertEquals(2, items.size());
        assertEquals(Map.of("name", "a.example", "url", "a.example", "description", "", "logo_url", "", "note", ""),
                items.get(0));
        // The null name stays null, because defaults are expected only for absent keys, not for
        // keys present with null.
        assertNull(items.get(1).get("name"));
    }

    private List<String> values(SyncSetting setting) {
        return List.of(setting.getApiBase(), setting.getAccessKey(), setting.getAccessToken(), setting.getLinkGroup());
    }
}
