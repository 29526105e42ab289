/*
 * Holds sync settings in two nested forms, API access and link options; the hand-written getters
 * replace the Lombok ones and never return null, falling back to defaults when a form or value is
 * missing.
 */
package la.nilai.friendlinksync.setting;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class SyncSetting {

    public static final String GROUP = "acme-friend-link-sync-setting";

    private ApiForm api = new ApiForm();
    private LinksForm links = new LinksForm();

    public String getApiBase() {
        // A whitespace-only value such as "  " counts as missing and yields the default; otherwise
        // surrounding spaces are stripped.
        if (api != null && StringUtils.hasText(api.getApiBase())) {
            return api.getApiBase().trim();
        }
        return "https://api.acme.example/api/v1";
    }

    public String getAccessKey() {
        // The key and token are returned untrimmed, and an empty string passes through unchanged.
        return api != null && api.getAccessKey() != null ? api.getAccessKey() : "";
    }

    public String getAccessToken() {
        return api != null && api.getAccessToken() != null ? api.getAccessToken() : "";
    }

    public String getLinkGroup() {
        if (links != null && StringUtils.hasText(links.getLinkGroup())) {
            return links.getLinkGroup().trim();
        }
        return "friends";
    }

    @Data
    public static class ApiForm {
        private String apiBase = "https://api.acme.example/api/v1";
        private String accessKey = "";
        private String accessToken = "";
    }

    @Data
    public static class LinksForm {
        private String linkGroup = "friends";
    }
}
