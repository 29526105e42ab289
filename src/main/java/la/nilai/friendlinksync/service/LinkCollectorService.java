/*
 * Converts friend links between local Halo link resources and the plain maps the remote sync API
 * uses. Pushing lists the local links in the configured group and maps each to name, url,
 * description and logo_url. Pulling cleans the remote item list into the same shape plus a note
 * field. Entries without a URL are dropped in both directions.
 */
package la.nilai.friendlinksync.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.nilai.friendlinksync.extension.LinkMirror;
import la.nilai.friendlinksync.setting.SyncSetting;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;

@Service
@RequiredArgsConstructor
public class LinkCollectorService {

    private final ReactiveExtensionClient extensionClient;

    public Mono<List<Map<String, Object>>> collectForPush(SyncSetting setting) {
        // The getter trims the group and falls back to "friends", so push and pull use one group.
        String group = setting.getLinkGroup();
        var options = ListOptions.builder()
                .andQuery(QueryFactory.equal("spec.groupName", group))
                .build();

        // links without a URL map to null and are dropped
        return extensionClient.listAll(LinkMirror.class, options, null)
                .mapNotNull(this::toPushItem)
                .collectList();
    }

    /**
     * Name falls back to the URL, and a missing description or logo becomes an empty string. A
     * link with a blank displayName and URL "a.example" yields name "a.example".
     */
    private Map<String, Object> toPushItem(LinkMirror link) {
        if (link.getSpec() == null || !StringUtils.hasText(link.getSpec().getUrl())) {
            return null;
        }
        LinkMirror.LinkSpec spec = link.getSpec();
        HashMap<String, Object> item = new HashMap<>();
        item.put("name", StringUtils.hasText(spec.getDisplayName()) ? spec.getDisplayName() : spec.getUrl());
        item.put("url", spec.getUrl());
        item.put("description", spec.getDescription() != null ? spec.getDescription() : "");
        item.put("logo_url", spec.getLogo() != null ? spec.getLogo() : "");
        return item;
    }

    /**
     * A null list yields an empty list. Entries that aren't maps, or whose url is null or blank,
     * are skipped.
     */
    public List<Map<String, Object>> normalizeRemoteItems(List<?> remoteRaw) {
        var normalized = new ArrayList<Map<String, Object>>();
        if (remoteRaw == null) {
            return normalized;
        }
        for (Object raw : remoteRaw) {
            if (!(raw instanceof Map<?, ?>)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) raw;
            Object url = map.get("url");
            // The check uses toString, so a non-string url such as a number is kept as it is.
            if (url == null || url.toString().isBlank()) {
                continue;
            }
            HashMap<String, Object> item = new HashMap<>();
            // getOrDefault replaces only absent keys, so a key present with a null value stays
            // null.
            item.put("name", map.getOrDefault("name", url));
            item.put("url", url);
            item.put("description", map.getOrDefault("description", ""));
            item.put("logo_url", map.getOrDefault("logo_url", ""));
            item.put("note", map.getOrDefault("note", ""));
            normalized.add(item);
        }
        return normalized;
    }
}
