/*
 * Exposes the sync operations as Halo custom API routes under the sync.nilaila.la/v1alpha1 group
 * version. Each handler delegates to SyncService and writes its result as a 200 response body,
 * except delete, which answers 204 with no body. Only the PATCH and DELETE routes read anything
 * from the request: the numeric id path variable, and for PATCH the JSON body.
 */
package la.nilai.friendlinksync.endpoint;

import java.util.Map;

import la.nilai.friendlinksync.service.SyncService;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
public class SyncEndpoint implements CustomEndpoint {

    private final SyncService syncService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The OpenAPI tag reuses the group version string from groupVersion, so the API docs list
        // these operations together.
        var tag = "sync.nilaila.la/v1alpha1";
        return SpringdocRouteBuilder.route()
                .POST("friend-links/push", this::push, b -> b.operationId("PushFriendLinks").tag(tag))
                .GET("friend-links", this::listRemote, b -> b.operationId("ListRemoteFriendLinks").tag(tag))
                .GET("friend-links/pull", this::pull, b -> b.operationId("PullFriendLinks").tag(tag))
                .POST(
                        "friend-links/pull-merge",
                        this::pullMerge,
                        b -> b.operationId("PullMergeFriendLinks").tag(tag)
                )
                .POST(
                        "friend-links/pull-overwrite",
                        this::pullOverwrite,
                        b -> b.operationId("PullOverwriteFriendLinks").tag(tag)
                )
                .PATCH("friend-links/{id}", this::updateRemote, b -> b.operationId("UpdateRemoteFriendLink").tag(tag))
                .DELETE("friend-links/{id}", this::deleteRemote, b -> b.operationId("DeleteRemoteFriendLink").tag(tag))
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("sync.nilaila.la/v1alpha1");
    }

    /**
     * None of the handlers without an id read the request; their work is driven entirely by the
     * stored plugin settings.
     */
    private Mono<ServerResponse> push(ServerRequest request) {
        return syncService.push().flatMap(this::okJson);
    }

    private Mono<ServerResponse> listRemote(ServerRequest request) {
        return syncService.listRemote().flatMap(this::okJson);
    }

    private Mono<ServerResponse> pull(ServerRequest request) {
        return syncService.pull().flatMap(this::okJson);
    }

    private Mono<ServerResponse> pullMerge(ServerRequest request) {
        return syncService.pullMerge().flatMap(this::okJson);
    }

    private Mono<ServerResponse> pullOverwrite(ServerRequest request) {
        return syncService.pullOverwrite().flatMap(this::okJson);
    }

    /**
     * Parses the id with Long.parseLong, so a non-numeric id fails with NumberFormatException
     * before any remote call. The body is read as a raw Map and passed through unchanged, which is
     * why the unchecked cast is suppressed.
     */
    @SuppressWarnings("unchecked")
    private Mono<ServerResponse> updateRemote(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(Map.class)
                .flatMap(body -> syncService.updateRemote(id, (Map<String, Object>) body))
                .flatMap(this::okJson);
    }

    /**
     * Waits for the remote delete to finish, then replies 204; a failed delete skips the reply and
     * propagates the error.
     */
    private Mono<ServerResponse> deleteRemote(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return syncService.deleteRemote(id).then(ServerResponse.noContent().build());
    }

    /**
     * Shared by every handler that returns data, so all of them reply 200 with the given body.
     */
    private Mono<ServerResponse> okJson(Object body) {
        return ServerResponse.ok().bodyValue(body);
    }
}
