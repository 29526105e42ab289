/*
 * Runs each sync job end to end with two WebTestClients. host calls the plug-in's routes as
 * HaloHost serves them, bound to the router function without a real server. remote talks straight
 * to the remote API's port, to seed items before a job and to read what the job left behind. Each
 * test gets its own settings file in a temp dir pointing the plug-in at that port, and
 * HaloHost.routes builds a fresh plug-in context and link store, so no state carries over between
 * tests. The helpers build or read state on either side, and call checks the status and parses the
 * JSON reply.
 */
package la.nilai.friendlinksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import halo.HaloHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.netty.DisposableServer;

import syncapi.SyncApiServer;

/**
 * One test a job, through the plug-in as the host stand-in wires it, against the sync API
 * stand-in on a free port.
 */
class SyncJobsTest {

    /**
     * The Link kind's list and create routes, which HaloHost serves itself; addLink and linksIn
     * use them to set up and read local links.
     */
    private static final String LINKS = "/apis/core.halo.run/v1alpha1/links";
    /**
     * Base of the plug-in's own endpoints, since HaloHost mounts each CustomEndpoint under
     * /apis/{group}/{version}; every job path hangs off this.
     */
    private static final String SYNC = "/apis/sync.nilaila.la/v1alpha1/friend-links";

    private final ObjectMapper mapper = new ObjectMapper();
    private DisposableServer api;
    private Path settings;
    private WebTestClient host;
    private WebTestClient remote;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // Port 0 takes a free port. The key and token must match the headers the remote client
        // sends and the values in the settings file, or every request gets the 401 detail.
        api = new SyncApiServer("key", "token").start(0);
        settings = dir.resolve("settings.json");
        // Needs api.port(), so it has to come after the remote has started.
        writeSettings("token");
        // The settings file is re-read on each fetch, so a later writeSettings call takes effect
        // without rebuilding the host.
        host = WebTestClient.bindToRouterFunction(HaloHost.routes(settings)).build();
        // Paths given to this client are appended to its base, so "" is the list route and "push/"
        // the push route.
        remote = WebTestClient.bindToServer()
                .baseUrl("http://localhost:" + api.port() + "/api/v1/sync/friend-links/")
                .defaultHeader("X-Nilaila-Access-Key", "key")
                .defaultHeader("X-Nilaila-Access-Token", "token")
                .build();
    }

    @AfterEach
    void stop() {
        // Only the remote holds a bound port; the host client needs no shutdown.
        api.disposeNow();
    }

    @Test
    void pushSendsTheGroupsLinksThatHaveUrl() throws Exception {
        addLink("a", "friends", "https://a.example", "A");
        addLink("b", "friends", "https://b.example", " ");
        addLink("c", "other", "https://c.example", "C");
        addLink("d", "friends", null, "D");
        // The settings set linkGroup to friends, so c is expected to be left out for its group and
        // d for having no URL.
        call(host, POST, SYNC + "/push", null, 200);

        var pushed = new HashSet<String>();
        call(remote, GET, "", null, 200).get("items").forEach(item -> pushed.add(String.join(",",
                item.get("name").asText(), item.get("url").asText(),
                item.get("description").asText(), item.get("logo_url").asText())));
        // a goes out under its display name, while b, whose display name is blank, is expected
        // under its URL. Each link's description and logo arrive as description and logo_url.
        assertEquals(Set.of("A,https://a.example,about a,logo a",
                "https://b.example,https://b.example,about b,logo b"), pushed);
    }

    @Test
    void listAndPullAnswerTheRemotesItems() throws Exception {
        seedRemote("https://a.example", "https://b.example");
        var items = call(remote, GET, "", null, 200);
        assertEquals(2, items.get("items").size());
        // Listing and pulling through the plug-in are expected to give back the remote's own reply
        // unchanged, compared as whole JSON trees.
        assertEquals(items, call(host, GET, SYNC, null, 200));
        assertEquals(items, call(host, GET, SYNC + "/pull", null, 200));
    }

    @Test
    void pullMergeAddsOnlyNewNormalizedUrls() throws Exception {
        addLink("a", "friends", "https://a.example/", "A");
        seedRemote("A.EXAMPLE", "b.example", "b.example/");

        var result = call(host, POST, SYNC + "/pull-merge", null, 200);
        // So of the three pulled items one is expected to be added and two skipped, while the pull
        // part still lists all three.
        assertEquals(mapper.readTree("{\"added\":1,\"skipped\":2}"), result.get("merge"));
        assertEquals(3, result.at("/pull/items").size());
        var links = linksIn("friends");
        assertEquals(List.of("b.example", "https://a.example/"), urls(links));
        // The new link is expected under a generated name with the nilaila-link- prefix, with the
        // remote item's name as its display name.
        assertTrue(links.stream().anyMatch(link -> link.at("/metadata/name").asText().startsWith("nilaila-link-")
                && link.at("/spec/displayName").asText().equals("remote b.example")));
    }

    @Test
    void pullOverwriteReplacesOnlyTheGroup() throws Exception {
        addLink("a", "friends", "https://a.example", "A");
        addLink("c", "other", "https://c.example", "C");
        seedRemote("https://x.example", "https://y.example");

        // Both remote items are expected to be written, after which the friends group holds only
        // them and the link in other stays.
        assertEquals(2, call(host, POST, SYNC + "/pull-overwrite", null, 200).get("written").asInt());
        assertEquals(List.of("https://x.example", "https://y.example"), urls(linksIn("friends")));
        assertEquals(List.of("https://c.example"), urls(linksIn("other")));
    }

    @Test
    void updateAndDeleteChangeTheRemote() throws Exception {
        seedRemote("https://a.example");
        // Ids come from the remote's counter, so the test reads the id back instead of assuming
        // one.
        long id = call(remote, GET, "", null, 200).at("/items/0/id").asLong();

        assertEquals("A", call(host, PATCH, SYNC + "/" + id, Map.of("name", "A"), 200).get("name").asText());
        assertEquals("A", call(remote, GET, "", null, 200).at("/items/0/name").asText());
        // The plug-in is expected to pass the remote's 204 through.
        call(host, DELETE, SYNC + "/" + id, null, 204);
        assertEquals(0, call(remote, GET, "", null, 200).get("items").size());
    }

    @Test
    void remoteErrorsAndBadIdsReachTheCaller() throws Exception {
        writeSettings("wrong");
        // The remote refuses the wrong token with a 401 and a detail; through the host, that
        // message is expected as the detail of HaloHost's 500 answer.
        assertEquals("invalid access key or token", call(host, GET, SYNC, null, 500).get("detail").asText());
        writeSettings("token");
        // The expected detail is the message Java's number parsing gives for abc, surfacing the
        // same way as a 500.
        assertEquals("For input string: \"abc\"",
                call(host, PATCH, SYNC + "/abc", Map.of("name", "A"), 500).get("detail").asText());
    }

    /**
     * Writes the file the host's setting fetcher reads. The top key is the setting group, holding
     * the api and links forms, and the token argument lets a test break the credentials.
     */
    private void writeSettings(String token) throws IOException {
        Files.writeString(settings, """
                {"nilaila-friend-link-sync-setting": {
                  "api": {"apiBase": "http://localhost:%d/api/v1/", "accessKey": "key", "accessToken": "%s"},
                  "links": {"linkGroup": "friends"}}}
                """.formatted(api.port(), token));
    }

    /**
     * Names are fixed, so the store keeps them. Reusing a name within one test would make create
     * throw and the call fail its 200 check. A null url goes in as a JSON null.
     */
    private void addLink(String name, String group, String url, String displayName) throws IOException {
        var link = mapper.createObjectNode();
        link.putObject("metadata").put("name", name);
        link.putObject("spec").put("groupName", group).put("url", url).put("displayName", displayName)
                .put("description", "about " + name).put("logo", "logo " + name);
        call(host, POST, LINKS, link, 200);
    }

    private void seedRemote(String... urls) throws IOException {
        // Each remote item is named "remote " plus its URL; the remote appends every pushed item
        // whatever the mode.
        var items = Arrays.stream(urls).map(url -> Map.of("name", "remote " + url, "url", url)).toList();
        call(remote, POST, "push/", Map.of("mode", "append", "items", items), 200);
    }

    /**
     * The host's list route takes no query, so the group filter runs here.
     */
    private List<JsonNode> linksIn(String group) throws IOException {
        var links = new ArrayList<JsonNode>();
        call(host, GET, LINKS, null, 200).get("items").forEach(link -> {
            if (group.equals(link.at("/spec/groupName").asText())) {
                links.add(link);
            }
        });
        return links;
    }

    private List<String> urls(List<JsonNode> links) {
        // Sorted because the in-memory store returns links in no set order.
        return links.stream().map(link -> link.at("/spec/url").asText()).sorted().toList();
    }

    /**
     * Fails the test unless the status is exactly the one given, and returns null when the reply
     * has no body, as with 204.
     */
    private JsonNode call(WebTestClient client, HttpMethod method, String uri, Object body, int status)
            throws IOException {
        var spec = client.method(method).uri(uri);
        // A null body sends the request without one, as for GET and DELETE.
        WebTestClient.RequestHeadersSpec<?> request = body == null ? spec : spec.bodyValue(body);
        byte[] bytes = request.exchange().expectStatus().isEqualTo(status).expectBody().returnResult().getResponseBody();
        return bytes == null ? null : mapper.readTree(bytes);
    }
}
