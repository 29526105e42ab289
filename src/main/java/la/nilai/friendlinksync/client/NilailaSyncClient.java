/*
 * Sends the friend-link sync calls to the remote service configured in SyncSetting: push, list,
 * pull, patch and delete. Each public method builds a fresh WebClient from the setting's base URL
 * and adds the two access headers. It decodes the JSON reply into a map, except delete, which
 * discards the body. Non-2xx responses become an IllegalStateException carrying the server's
 * message, so callers see one error type.
 */
package la.nilai.friendlinksync.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import la.nilai.friendlinksync.setting.SyncSetting;

import lombok.RequiredArgsConstructor;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
public class NilailaSyncClient {

    /**
     * Used only to read the error body when a request fails.
     */
    private final ObjectMapper objectMapper;

    /**
     * Posts every collected item in one request with mode "append" and returns the reply map as
     * the server sent it.
     */
    public Mono<Map<String, Object>> push(SyncSetting setting, List<Map<String, Object>> linkItems) {
        return webClient(setting)
                .post()
                .uri("/sync/friend-links/push/")
                .headers(headers -> applyAuth(headers, setting))
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("mode", "append", "items", linkItems))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {})
                .onErrorMap(WebClientResponseException.class, this::toApiException);
    }

    public Mono<Map<String, Object>> listRemote(SyncSetting setting) {
        return get(setting, "/sync/friend-links/");
    }

    public Mono<Map<String, Object>> pull(SyncSetting setting) {
        return get(setting, "/sync/friend-links/pull/");
    }

    /**
     * Sends the caller's payload unchanged as the PATCH body for the given remote id.
     */
    public Mono<Map<String, Object>> updateRemote(SyncSetting setting, long remoteId, Map<String, Object> payload) {
        return webClient(setting)
                .patch()
                .uri("/sync/friend-links/{id}/", remoteId)
                .headers(headers -> applyAuth(headers, setting))
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(payload)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {})
                .onErrorMap(WebClientResponseException.class, this::toApiException);
    }

    /**
     * Completes empty on success, and any response body is dropped.
     */
    public Mono<Void> deleteRemote(SyncSetting setting, long remoteId) {
        return webClient(setting)
                .delete()
                .uri("/sync/friend-links/{id}/", remoteId)
                .headers(headers -> applyAuth(headers, setting))
                .retrieve()
                .toBodilessEntity()
                .then()
                .onErrorMap(WebClientResponseException.class, this::toApiException);
    }

    private Mono<Map<String, Object>> get(SyncSetting setting, String path) {
        return webClient(setting)
                .get()
                .uri(path)
                .headers(headers -> applyAuth(headers, setting))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {})
                .onErrorMap(WebClientResponseException.class, this::toApiException);
    }

    /**
     * A new client per call means an edited base URL takes effect on the next request.
     */
    private WebClient webClient(SyncSetting setting) {
        return WebClient.builder().baseUrl(getApiBase(setting)).build();
    }

    /**
     * Strips any run of trailing slashes, so "base/api//" becomes "base/api". The request paths
     * begin with "/", so this keeps them from producing a double slash.
     */
    private String getApiBase(SyncSetting setting) {
        return setting.getApiBase().replaceAll("/+$", "");
    }

    private void applyAuth(HttpHeaders headers, SyncSetting setting) {
        headers.set("X-Nilaila-Access-Key", setting.getAccessKey());
        headers.set("X-Nilaila-Access-Token", setting.getAccessToken());
    }

    /**
     * Picks the message in order: the "detail" field of a JSON body, else the raw body, else the
     * HTTP status text. For a body {"detail":"bad token"} the message is "bad token"; for a
     * plain-text body it is that text.
     */
    private RuntimeException toApiException(WebClientResponseException ex) {
        String message = ex.getResponseBodyAsString();
        if (message == null || message.isBlank()) {
            message = ex.getStatusText();
        }
        // A body that isn't a JSON object fails to parse, and the text found so far is kept.
        try {
            var data = objectMapper.readValue(message, new TypeReference<Map<String, Object>>() {});
            Object detail = data.get("detail");
            if (detail != null) {
                message = detail.toString();
            }
        } catch (Exception ignored) {
            // keep body or status text
        }
        return new IllegalStateException(message);
    }
}
