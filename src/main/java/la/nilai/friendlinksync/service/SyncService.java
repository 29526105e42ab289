/*
 * Coordinates each sync operation: it loads the plugin settings, then calls the remote client. For
 * pulls that write locally, it also calls the collector and local link services. Settings are
 * fetched anew on every call, so each operation uses the values saved at that moment.
 */
package la.nilai.friendlinksync.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.nilai.friendlinksync.client.NilailaSyncClient;
import la.nilai.friendlinksync.setting.SyncSetting;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Service
@RequiredArgsConstructor
public class SyncService {

    private final ReactiveSettingFetcher settingFetcher;
    private final NilailaSyncClient syncClient;
    private final LinkCollectorService linkCollector;
    private final LinkLocalService linkLocalService;

    /**
     * Reads the setting group named below and binds it to SyncSetting.
     */
    public Mono<SyncSetting> loadSetting() {
        return settingFetcher.fetch("nilaila-friend-link-sync-setting", SyncSetting.class);
    }

    /**
     * Local links are collected first and sent together in a single push request.
     */
    public Mono<Map<String, Object>> push() {
        return loadSetting()
                .flatMap(setting -> linkCollector.collectForPush(setting)
                        .flatMap(items -> syncClient.push(setting, items)));
    }

    public Mono<Map<String, Object>> listRemote() {
        return loadSetting().flatMap(syncClient::listRemote);
    }

    public Mono<Map<String, Object>> pull() {
        return loadSetting().flatMap(syncClient::pull);
    }

    public Mono<Map<String, Object>> updateRemote(long remoteId, Map<String, Object> data) {
        return loadSetting().flatMap(setting -> syncClient.updateRemote(setting, remoteId, data));
    }

    public Mono<Void> deleteRemote(long remoteId) {
        return loadSetting().flatMap(setting -> syncClient.deleteRemote(setting, remoteId));
    }

    /**
     * The remote items pass through normalizeRemoteItems before merging, so mergeLocal sees only
     * maps with a non-blank url. The reply bundles the raw pull response under "pull" and the
     * added and skipped counts under "merge".
     */
    public Mono<Map<String, Object>> pullMerge() {
        return loadSetting()
                .flatMap(setting -> syncClient.pull(setting).flatMap(pull -> {
                    // A missing items key is treated as an empty list; a value that isn't a list
                    // fails the cast with ClassCastException.
                    var items = (List<?>) pull.getOrDefault("items", List.of());
                    var normalized = linkCollector.normalizeRemoteItems(items);
                    return linkLocalService.mergeLocal(setting, normalized)
                            .map(merge -> {
                                var result = new HashMap<String, Object>();
                                result.put("pull", pull);
                                result.put("merge", merge);
                                return result;
                            });
                }));
    }

    /**
     * Same flow as pullMerge, but it replaces the local group and reports the number of items
     * written under "written".
     */
    public Mono<Map<String, Object>> pullOverwrite() {
        return loadSetting()
                .flatMap(setting -> syncClient.pull(setting).flatMap(pull -> {
                    var items = (List<?>) pull.getOrDefault("items", List.of());
                    var normalized = linkCollector.normalizeRemoteItems(items);
                    return linkLocalService.overwriteLocal(setting, normalized)
                            .map(count -> {
                                var result = new HashMap<String, Object>();
                                result.put("pull", pull);
                                result.put("written", count);
                                return result;
                            });
                }));
    }
}
