/*
 * Writes pulled remote links into the local link group chosen in SyncSetting, either by merging or
 * by replacing. Both paths list the group's existing links first. Merge compares URLs after
 * normalizeUrl and creates only new ones, while overwrite deletes the whole group and recreates
 * every item. Creation goes through createLink, which fills a link resource from a remote item
 * map.
 */
package la.nilai.friendlinksync.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import la.nilai.friendlinksync.extension.LinkMirror;
import la.nilai.friendlinksync.setting.SyncSetting;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;

@Service
@RequiredArgsConstructor
public class LinkLocalService {

    private final ReactiveExtensionClient extensionClient;

    public Mono<Map<String, Integer>> mergeLocal(SyncSetting setting, List<Map<String, Object>> remoteItems) {
        return listInGroup(setting)
                .collectList()
                .flatMap(existing -> {
                    // Seeds the set with the normalized URLs already in the group, so remote
                    // duplicates of them are skipped.
                    Set<String> seen = new HashSet<>();
                    for (LinkMirror link : existing) {
                        if (link.getSpec() == null) {
                            continue;
                        }
                        String key = normalizeUrl(link.getSpec().getUrl());
                        if (!key.isEmpty()) {
                            seen.add(key);
                        }
                    }

                    int added = 0;
                    int skipped = 0;
                    // Creates are chained with then so they run one after another. The counts
                    // below are fixed while the chain is built, before any create runs.
                    Mono<Integer> chain = Mono.just(0);
                    for (Map<String, Object> item : remoteItems) {
                        String url = item.get("url") == null ? "" : item.get("url").toString();
                        String key = normalizeUrl(url);
                        if (key.isEmpty() || seen.contains(key)) {
                            skipped++;
                            continue;
                        }
                        // Adding the key here also skips repeats within the remote list itself.
                        seen.add(key);
                        added++;
                        chain = chain.then(createLink(setting, item));
                    }
                    return chain.thenReturn(Map.of("added", added, "skipped", skipped));
                });
    }

    /**
     * Deletes every link in the group first, concurrently, and only after all deletes finish
     * creates the items one by one. Nothing here removes duplicates, and the count is the number
     * of items processed.
     */
    public Mono<Integer> overwriteLocal(SyncSetting setting, List<Map<String, Object>> remoteItems) {
        return listInGroup(setting)
                .flatMap(link -> extensionClient.delete(link))
                .then(
                        Flux.fromIterable(remoteItems)
                                .concatMap(item -> createLink(setting, item))
                                .count()
                                .map(Long::intValue)
                );
    }

    private Flux<LinkMirror> listInGroup(SyncSetting setting) {
        // The getter trims the group and falls back to "friends", as on the push path.
        String group = setting.getLinkGroup();
        var options = ListOptions.builder()
                .andQuery(QueryFactory.equal("spec.groupName", group))
                .build();
        return extensionClient.listAll(LinkMirror.class, options, null);
    }

    private Mono<Integer> createLink(SyncSetting setting, Map<String, Object> item) {
        Object urlObj = item.get("url");
        if (urlObj == null || urlObj.toString().isBlank()) {
            return Mono.just(0);
        }

        LinkMirror link = new LinkMirror();
        Metadata metadata = new Metadata();
        // generateName lets the server assign a unique name with this prefix.
        metadata.setGenerateName("nilaila-link-");
        link.setMetadata(metadata);

        LinkMirror.LinkSpec spec = new LinkMirror.LinkSpec();
        spec.setUrl(urlObj.toString());
        Object name = item.get("name");
        spec.setDisplayName(name != null && !name.toString().isBlank() ? name.toString() : urlObj.toString());
        Object desc = item.get("description");
        spec.setDescription(desc != null ? desc.toString() : "");
        // Accepts logo_url first, then a plain logo key.
        Object logo = item.get("logo_url");
        if (logo == null) {
            logo = item.get("logo");
        }
        spec.setLogo(logo != null ? logo.toString() : "");
        spec.setGroupName(setting.getLinkGroup());
        spec.setPriority(0);
        link.setSpec(spec);

        return extensionClient.create(link).thenReturn(1);
    }

    private String normalizeUrl(String url) {
        if (!StringUtils.hasText(url)) {
            return "";
        }
        String normalized = url.trim().toLowerCase();
        if (!normalized.contains("://")) {
            normalized = "https://" + normalized;
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
