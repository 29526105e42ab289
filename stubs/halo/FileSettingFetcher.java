package halo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Stand-in for Halo's setting fetcher: reads a JSON file on every call, one object from setting
 * group name to that group's values, as Halo reads the plug-in's ConfigMap each time.
 */
@RequiredArgsConstructor
public class FileSettingFetcher implements ReactiveSettingFetcher {

    private final ObjectMapper objectMapper;
    private final Path file;

    /**
     * Empty when the file or the group is absent.
     */
    @Override
    public <T> Mono<T> fetch(String group, Class<T> type) {
        return Mono.fromCallable(() -> {
            if (!Files.exists(file)) {
                return null;
            }
            JsonNode values = objectMapper.readTree(file.toFile()).get(group);
            return values == null ? null : objectMapper.treeToValue(values, type);
        });
    }

    @Override
    public Mono<JsonNode> get(String group) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Map<String, JsonNode>> getValues() {
        throw new UnsupportedOperationException();
    }
}
