package halo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import la.nilai.friendlinksync.extension.LinkMirror;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * Stand-in for Halo, the host that loads this plug-in: reads plugin.yaml and the component index
 * from the classpath, builds the plug-in's Spring context with the in-memory extension client and
 * the file setting fetcher, starts the plug-in and serves its endpoints with Reactor Netty on
 * localhost. Args: port (default 8090), settings file (default stubs/settings.json).
 */
public class HaloHost {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path settings = Path.of(args.length > 1 ? args[1] : "stubs/settings.json");
        var server = HttpServer.create()
                .host("localhost")
                .port(port)
                .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(routes(settings))))
                .bindNow();
        System.out.println("Halo host stand-in ready on http://localhost:" + server.port());
        server.onDispose().block();
    }

    /**
     * Wires the plug-in as Halo does and returns every route the host serves: each CustomEndpoint
     * under /apis/{group}/{version}, and list and create of links, as Halo serves every kind (the
     * Link kind is read as the plug-in's mirror of it). A failing handler answers 500 with the
     * exception's message as detail.
     */
    public static RouterFunction<ServerResponse> routes(Path settings) throws Exception {
        ClassLoader loader = HaloHost.class.getClassLoader();
        JsonNode plugin = new YAMLMapper().readTree(loader.getResource("plugin.yaml"));
        ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();
        var client = new InMemoryExtensionClient(objectMapper);

        var context = new AnnotationConfigApplicationContext();
        context.registerBean(PluginContext.class, () -> PluginContext.builder()
                .name(plugin.at("/metadata/name").asText())
                .version(plugin.at("/spec/version").asText())
                .configMapName(plugin.at("/spec/configMapName").asText())
                .build());
        context.registerBean(ObjectMapper.class, () -> objectMapper);
        context.registerBean(ReactiveExtensionClient.class, () -> client);
        context.registerBean(ReactiveSettingFetcher.class, () -> new FileSettingFetcher(objectMapper, settings));
        var index = loader.getResourceAsStream("META-INF/plugin-components.idx");
        for (String line : new BufferedReader(new InputStreamReader(index)).lines().toList()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                context.registerBean(Class.forName(line.trim()));
            }
        }
        context.refresh();
        context.getBean(BasePlugin.class).start();

        var links = "/apis/core.halo.run/v1alpha1/links";
        var routes = RouterFunctions.route()
                .GET(links, request -> client.listAll(LinkMirror.class, null, null).collectList()
                        .flatMap(items -> ServerResponse.ok().bodyValue(new ListResult<>(items))))
                .POST(links, request -> request.bodyToMono(LinkMirror.class)
                        .flatMap(client::create)
                        .flatMap(link -> ServerResponse.ok().bodyValue(link)));
        for (CustomEndpoint endpoint : context.getBeansOfType(CustomEndpoint.class).values()) {
            var groupVersion = endpoint.groupVersion();
            routes.path("/apis/" + groupVersion.group() + "/" + groupVersion.version(), endpoint::endpoint);
        }
        return routes
                .filter((request, next) -> Mono.defer(() -> next.handle(request))
                        .onErrorResume(e -> ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                .bodyValue(ProblemDetail.forStatusAndDetail(
                                        HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()))))
                .build();
    }
}
