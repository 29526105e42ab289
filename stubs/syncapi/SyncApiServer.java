package syncapi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Stand-in for the remote friend-link sync API that NilailaSyncClient calls: friend links kept in
 * memory under /api/v1, behind the access key and token headers. Args: port (default 8091), access
 * key and token (default those in stubs/settings.json).
 */
@RequiredArgsConstructor
public class SyncApiServer {

    private static final String LINKS = "/api/v1/sync/friend-links/";
    private static final List<String> FIELDS = List.of("name", "url", "description", "logo_url", "note");

    private final String accessKey;
    private final String accessToken;
    private final Map<Long, Map<String, Object>> items = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong();

    public static void main(String[] args) {
        var api = new SyncApiServer(args.length > 1 ? args[1] : "demo-key", args.length > 2 ? args[2] : "demo-token");
        var server = api.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Sync API stand-in ready on http://localhost:" + server.port() + "/api/v1");
        server.onDispose().block();
    }

    /**
     * Serves on localhost; port 0 takes a free one.
     */
    public DisposableServer start(int port) {
        var routes = RouterFunctions.route()
                .POST(LINKS + "push/", this::push)
                .GET(LINKS, request -> list())
                .GET(LINKS + "pull/", request -> list())
                .PATCH(LINKS + "{id}/", this::update)
                .DELETE(LINKS + "{id}/", this::delete)
                .filter((request, next) -> accessKey.equals(request.headers().firstHeader("X-Nilaila-Access-Key"))
                        && accessToken.equals(request.headers().firstHeader("X-Nilaila-Access-Token"))
                        ? next.handle(request)
                        : detail(HttpStatus.UNAUTHORIZED, "invalid access key or token"))
                .build();
        return HttpServer.create()
                .host("localhost")
                .port(port)
                .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes)))
                .bindNow();
    }

    /**
     * Appends each pushed item under a new id, with the known fields ("" where absent).
     */
    private Mono<ServerResponse> push(ServerRequest request) {
        return body(request).flatMap(body -> {
            @SuppressWarnings("unchecked")
            var pushed = (List<Map<String, Object>>) body.getOrDefault("items", List.of());
            for (Map<String, Object> given : pushed) {
                long id = ids.incrementAndGet();
                var item = new LinkedHashMap<String, Object>();
                item.put("id", id);
                FIELDS.forEach(field -> item.put(field, given.getOrDefault(field, "")));
                items.put(id, item);
            }
            return ServerResponse.ok().bodyValue(Map.of("created", pushed.size()));
        });
    }

    private Mono<ServerResponse> list() {
        return ServerResponse.ok().bodyValue(Map.of("items", List.copyOf(items.values())));
    }

    /**
     * Changes only the known fields the body gives.
     */
    private Mono<ServerResponse> update(ServerRequest request) {
        var item = items.get(Long.parseLong(request.pathVariable("id")));
        if (item == null) {
            return detail(HttpStatus.NOT_FOUND, "friend link not found");
        }
        return body(request).flatMap(body -> {
            FIELDS.stream().filter(body::containsKey).forEach(field -> item.put(field, body.get(field)));
            return ServerResponse.ok().bodyValue(item);
        });
    }

    private Mono<ServerResponse> delete(ServerRequest request) {
        return items.remove(Long.parseLong(request.pathVariable("id"))) == null
                ? detail(HttpStatus.NOT_FOUND, "friend link not found")
                : ServerResponse.noContent().build();
    }

    private Mono<Map<String, Object>> body(ServerRequest request) {
        return request.bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {});
    }

    private Mono<ServerResponse> detail(HttpStatus status, String detail) {
        return ServerResponse.status(status).bodyValue(Map.of("detail", detail));
    }
}
