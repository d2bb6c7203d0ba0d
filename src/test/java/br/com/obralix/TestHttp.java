package br.com.obralix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/** Calls the local server as the pages do: JSON in and out. */
final class TestHttp {
    /**
     * NO_PROXY keeps loopback requests from going through any system-wide proxy.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

    record Reply(int status, Map<String, Object> body) {
        @SuppressWarnings("unchecked")
        <T> T get(String... path) {
            Object value = body;
            // Each key descends one level: a list is indexed by the key parsed as an integer, and
            // anything else is read as a map. For example, get("items", "0", "name") reads
            // items[0].name.
            for (String key : path) value = value instanceof java.util.List<?> list ? list.get(Integer.parseInt(key)) : ((Map<String, Object>) value).get(key);
            return (T) value;
        }
    }

    static HttpResponse<String> send(int port, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static Reply get(int port, String path) throws Exception {
        return reply(send(port, "GET", path, null));
    }

    static Reply post(int port, String path, Map<String, Object> body) throws Exception {
        return reply(send(port, "POST", path, Json.stringify(body)));
    }

    static Reply reply(HttpResponse<String> response) {
        // QueueStore.object is applied to every parsed body, so each reply is treated as a JSON
        // object.
        return new Reply(response.statusCode(), QueueStore.object(Json.parse(response.body())));
    }
}
