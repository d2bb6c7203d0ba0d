package br.com.obralix;

import static br.com.obralix.TestHttp.get;
import static br.com.obralix.TestHttp.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.obralix.QueueStore.ApiException;
import br.com.obralix.TestHttp.Reply;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueueRoutesTest {
    @TempDir
    Path folder;
    private Main.AppServer server;

    private int start() throws IOException {
        server = Main.start(new String[] {"--port", "0", "--data", folder.resolve("queue.json").toString(),
                "--web", Path.of("web").toString()}, () -> {});
        return server.port();
    }

    @AfterEach
    void stop() {
        if (server != null) server.close();
    }

    private static Map<String, Object> person(String name, String serviceId, String priority) {
        return Map.of("name", name, "serviceId", serviceId, "priority", priority);
    }

    @Test
    void queueJobRunsThroughTheRoutesAndSurvivesARestart() throws Exception {
        int port = start();
        Reply first = post(port, "/api/register", person("Maria Souza", "clinica", "normal"));
        assertEquals("C001", first.get("ticket", "number"));
        Reply second = post(port, "/api/register", person("José Lima", "clinica", "preferencial"));
        Reply third = post(port, "/api/register", person("Ana Paula", "clinica", "normal"));
        Reply blank = post(port, "/api/register", person("   ", "clinica", "normal"));
        assertEquals(400, blank.status());
        assertEquals("O nome deve ter entre 2 e 100 caracteres.", blank.get("error"));

        Map<String, Object> desk = Map.of("serviceId", "clinica", "destinationId", "consultorio-1");
        Reply called = post(port, "/api/call-next", desk);
        assertEquals("C002", called.get("ticket", "number"));
        assertEquals("Consultório 1", called.get("call", "destinationName"));
        Reply busy = post(port, "/api/call-next", desk);
        assertEquals(409, busy.status());
        String calledId = second.get("ticket", "id");
        Reply recalled = post(port, "/api/recall", Map.of("ticketId", calledId));
        assertTrue((Long) recalled.get("call", "eventId") > (Long) called.get("call", "eventId"));
        assertEquals("completed", post(port, "/api/complete", Map.of("ticketId", calledId)).get("ticket", "status"));
        assertEquals("cancelled", post(port, "/api/cancel", Map.of("ticketId", third.get("ticket", "id"))).get("ticket", "status"));
        assertEquals(409, post(port, "/api/cancel", Map.of("ticketId", calledId)).status());

        Reply display = get(port, "/api/display");
        assertEquals(2, display.<List<?>>get("calls").size());
        assertEquals("José Lima", display.get("calls", "0", "name"));

        server.close();
        port = start();
        Reply state = get(port, "/api/state");
        assertEquals(List.of("waiting", "completed", "cancelled"),
                state.<List<Map<String, Object>>>get("tickets").stream().map(ticket -> ticket.get("status")).toList());
        assertEquals((Object) first.get("ticket", "id"), post(port, "/api/call-next", desk).get("ticket", "id"));
        assertEquals("C004", post(port, "/api/register", person("Rita Melo", "clinica", "normal")).get("ticket", "number"));
    }

    @Test
    void servicesAndDestinationsAreEditedThroughTheRoutes() throws Exception {
        int port = start();
        Reply created = post(port, "/api/services", Map.of("name", "Vacinação", "prefix", "V"));
        Map<String, Object> vacina = created.<List<Map<String, Object>>>get("services").get(3);
        String serviceId = (String) vacina.get("id");
        assertEquals(409, post(port, "/api/services", Map.of("name", "Raio X", "prefix", "V")).status());
        assertEquals(409, post(port, "/api/services", Map.of("name", "VACINACAO", "prefix", "R")).status());
        assertEquals("Sala de vacinas", post(port, "/api/services", Map.of("id", serviceId, "name", "Sala de vacinas", "prefix", "V"))
                .get("services", "3", "name"));

        Reply destination = post(port, "/api/destinations", Map.of("name", "Sala 5", "serviceIds", List.of(serviceId)));
        String destinationId = destination.get("destinations", "4", "id");
        assertEquals(400, post(port, "/api/destinations", Map.of("name", "Sala 6", "serviceIds", List.of())).status());

        Reply ticket = post(port, "/api/register", person("Carla Dias", serviceId, "normal"));
        assertEquals("V001", ticket.get("ticket", "number"));
        assertEquals(409, post(port, "/api/services", Map.of("id", serviceId, "name", "Sala de vacinas", "prefix", "W")).status());
        assertEquals(409, post(port, "/api/services/active", Map.of("id", serviceId, "active", false)).status());
        post(port, "/api/call-next", Map.of("serviceId", serviceId, "destinationId", destinationId));
        assertEquals(409, post(port, "/api/destinations/active", Map.of("id", destinationId, "active", false)).status());
        assertEquals(409, post(port, "/api/destinations", Map.of("id", destinationId, "name", "Sala cinco", "serviceIds", List.of(serviceId))).status());
        post(port, "/api/complete", Map.of("ticketId", ticket.get("ticket", "id")));

        assertEquals(false, post(port, "/api/destinations/active", Map.of("id", destinationId, "active", false)).get("destinations", "4", "active"));
        assertEquals(false, post(port, "/api/services/active", Map.of("id", serviceId, "active", false)).get("services", "3", "active"));
        Reply refused = post(port, "/api/register", person("Pedro Alves", serviceId, "normal"));
        assertEquals(409, refused.status());
        assertEquals("Este setor está desativado.", refused.get("error"));
        assertEquals(true, post(port, "/api/services/active", Map.of("id", serviceId, "active", true)).get("services", "3", "active"));
        assertEquals(true, post(port, "/api/destinations/active", Map.of("id", destinationId, "active", true)).get("destinations", "4", "active"));
        assertEquals(404, post(port, "/api/services/active", Map.of("id", "nenhum", "active", true)).status());
        assertEquals(409, post(port, "/api/call-next", Map.of("serviceId", "clinica", "destinationId", destinationId)).status());
    }

    @Test
    void badRequestsAnswerWithTheirStatusAndMessage() throws Exception {
        int port = start();
        Reply notObject = TestHttp.reply(TestHttp.send(port, "POST", "/api/register", "[\"Maria\"]"));
        assertEquals(400, notObject.status());
        assertEquals("Envie os dados como um objeto JSON válido.", notObject.get("error"));
        assertEquals(400, post(port, "/api/register", Map.of("name", 12, "serviceId", "clinica", "priority", "normal")).status());
        assertEquals(400, post(port, "/api/services/active", Map.of("id", "clinica", "active", "false")).status());
        assertEquals(400, post(port, "/api/destinations", Map.of("name", "Sala 7", "serviceIds", List.of(1))).status());
        assertEquals(400, post(port, "/api/register", person("Maria Souza", "clinica", "urgente")).status());
        assertEquals(400, get(port, "/api/calls/audio?id=abc").status());
        assertEquals(404, get(port, "/api/nada").status());
        assertEquals(405, get(port, "/api/register").status());
        assertEquals(405, TestHttp.send(port, "POST", "/api/state", "{}").statusCode());

        var page = TestHttp.send(port, "GET", "/", null);
        assertEquals(200, page.statusCode());
        assertEquals(Files.readString(Path.of("web/index.html")), page.body());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertEquals(404, TestHttp.send(port, "GET", "/%2e%2e/pom.xml", null).statusCode());
    }

    @Test
    void damagedOrBusyDataFileIsRefusedAndLeftUntouched() throws Exception {
        Path data = folder.resolve("queue.json");
        for (String damaged : List.of("{\"schemaVersion\":2,", "{\"schemaVersion\":1,\"revision\":1.5,\"counters\":{},\"tickets\":[],\"calls\":[]}")) {
            Files.writeString(data, damaged);
            IOException error = assertThrows(IOException.class, this::start);
            assertTrue(error.getMessage().startsWith("Arquivo de dados inválido"));
            assertArrayEquals(damaged.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(data));
        }
        Files.delete(data);
        int port = start();
        Main.AppServer first = server;
        IOException busy = assertThrows(IOException.class, this::start);
        assertTrue(busy.getMessage().contains("em uso"));
        server = first;
        assertEquals(200, get(port, "/api/state").status());
    }

    @Test
    void storeKeepsTheQueueRules() throws Exception {
        try (QueueStore store = new QueueStore(folder.resolve("queue.json"))) {
            store.register("Maria Souza", "clinica", "normal");
            ApiException wrongDesk = assertThrows(ApiException.class, () -> store.callNext("clinica", "coleta-1"));
            assertEquals(409, wrongDesk.status);
            assertEquals(409, assertThrows(ApiException.class, () -> store.callNext("laboratorio", "coleta-1")).status);
            assertEquals(400, assertThrows(ApiException.class, () -> store.callNext("nenhum", "coleta-1")).status);
            String id = (String) ((Map<?, ?>) store.register("Ana Paula", "clinica", "normal").get("ticket")).get("id");
            assertEquals(409, assertThrows(ApiException.class, () -> store.complete(id)).status);
            assertEquals(409, assertThrows(ApiException.class, () -> store.recall(id)).status);
            assertEquals(404, assertThrows(ApiException.class, () -> store.cancel("nenhuma")).status);
            assertEquals(400, assertThrows(ApiException.class, () -> store.register("Ana\u0007", "clinica", "normal")).status);
            assertEquals("Ana Paula", QueueStore.validateName("  Ana   Paula "));
        }
    }
}
