/*
 * Keeps a ticket queue for services and destinations in one JSON file and holds an exclusive lock
 * on a sibling ".lock" file for as long as the store is open. The constructor loads and strictly
 * validates the file, or seeds it from the default services and destinations. Every change builds
 * a new State from copies, writes it atomically to disk through commit, persist and writeAtomic,
 * and only then swaps it into memory, bumping the revision by one. Call events reuse that revision
 * as their id and form a newest-first history of at most twenty entries. Public methods are
 * synchronized on the store and fail with IllegalStateException after close.
 */
package br.com.obralix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An open instance owns the lock file's channel and lock until close, so two stores cannot share
 * one data file at the same time.
 */
public final class QueueStore implements AutoCloseable {
    /**
     * Default services, used to seed a new file and to stand in for the missing configuration of
     * schema 1 files; rows are always copied with copyRows before use because Map.of rows cannot
     * be modified.
     */
    public static final List<Map<String, Object>> SERVICES = List.of(
            Map.of("id", "clinica", "name", "Clínica", "prefix", "C", "active", true),
            Map.of("id", "laboratorio", "name", "Laboratório", "prefix", "L", "active", true),
            Map.of("id", "farmacia", "name", "Farmácia", "prefix", "F", "active", true));
    /**
     * Each destination's serviceIds names the services it may call for; callNext refuses a
     * destination whose list lacks the requested service.
     */
    public static final List<Map<String, Object>> DESTINATIONS = List.of(
            Map.of("id", "consultorio-1", "name", "Consultório 1", "serviceIds", List.of("clinica"), "active", true),
            Map.of("id", "consultorio-2", "name", "Consultório 2", "serviceIds", List.of("clinica"), "active", true),
            Map.of("id", "coleta-1", "name", "Sala de coleta", "serviceIds", List.of("laboratorio"), "active", true),
            Map.of("id", "farmacia-1", "name", "Balcão da farmácia", "serviceIds", List.of("farmacia"), "active", true));
    /**
     * Upper bound on stored call events: call keeps the new event plus at most nineteen older
     * ones, and load rejects a file with more than twenty.
     */
    private static final int CALL_HISTORY = 20;
    /**
     * Absolute, normalized path; its parent directory also receives the lock file and the
     * temporary files of writeAtomic.
     */
    private final Path dataFile;
    private final FileChannel lockChannel;
    private final FileLock lock;
    /**
     * Replaced as a whole by commit after a successful write and never modified in place, so
     * readers under the monitor always see a state that is also on disk.
     */
    private State state;
    /**
     * Set once by close; ensureOpen turns every later public call into an IllegalStateException.
     */
    private boolean closed;

    /**
     * The code uses status 400 for malformed input, 404 for records that do not exist and 409 for
     * requests that conflict with the current state.
     */
    public static final class ApiException extends RuntimeException {
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Changes reuse the parts of a State they do not touch and build new lists or maps only for
     * the parts they alter, so a State already committed is not mutated afterwards.
     */
    private record State(
            long revision,
            Map<String, Long> counters,
            List<Map<String, Object>> tickets,
            List<Map<String, Object>> calls,
            List<Map<String, Object>> services,
            List<Map<String, Object>> destinations) {
    }

    /**
     * A failure anywhere after the lock channel opens releases the lock and closes the channel
     * before rethrowing, so the same file can be opened again later.
     */
    public QueueStore(Path dataFile) throws IOException {
        this.dataFile = dataFile.toAbsolutePath().normalize();
        Files.createDirectories(this.dataFile.getParent());
        // For a data file "queue.json" the lock file is "queue.json.lock" in the same directory.
        Path lockFile = this.dataFile.resolveSibling(this.dataFile.getFileName() + ".lock");
        lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired = null;
        try {
            try {
                // tryLock returns null at once when another process holds the lock and throws
                // OverlappingFileLockException when this JVM already holds it, for example through
                // another open store on the same file.
                acquired = lockChannel.tryLock();
            } catch (OverlappingFileLockException error) {
                throw new IOException("Este arquivo de dados já está em uso.", error);
            }
            if (acquired == null) {
                throw new IOException("Este arquivo de dados já está em uso por outra instância.");
            }
            lock = acquired;
            if (Files.exists(this.dataFile)) {
                try {
                    // object requires the top level to be a JSON object; parse and validation
                    // errors surface as runtime exceptions caught below.
                    Map<String, Object> loaded = object(Json.parse(Files.readString(this.dataFile, StandardCharsets.UTF_8)));
                    state = load(loaded);
                    // Files in the old schema are rewritten in the current one.
                    if (integer(loaded.get("schemaVersion")) == 1) {
                        // load has already substituted the default services and destinations, so
                        // rewriting turns the file into schema 2 with them stored explicitly.
                        persist(state);
                    }
                } catch (RuntimeException error) {
                    // The existing file is never overwritten on this path; any parsing or
                    // validation failure, including an ApiException from the name checks, becomes
                    // an IOException.
                    throw new IOException("Arquivo de dados inválido: " + this.dataFile + ". Os dados foram preservados; restaure um backup antes de iniciar.", error);
                }
            } else {
                // A new store starts at revision 0 with a zero counter for each default service,
                // and it is written immediately so the file exists from then on.
                Map<String, Long> counters = new LinkedHashMap<>();
                for (Map<String, Object> service : SERVICES) counters.put((String) service.get("id"), 0L);
                state = new State(0, counters, new ArrayList<>(), new ArrayList<>(), copyRows(SERVICES), copyRows(DESTINATIONS));
                persist(state);
            }
        } catch (IOException | RuntimeException error) {
            if (acquired != null) {
                acquired.release();
            }
            lockChannel.close();
            throw error;
        }
    }

    /**
     * Rows are copied so callers cannot alter the stored state; the revision changes with every
     * commit, so two snapshots with equal revisions show the same state.
     */
    public synchronized Map<String, Object> snapshot() {
        ensureOpen();
        return Map.of("services", copyRows(state.services), "destinations", copyRows(state.destinations),
                "tickets", copyRows(state.tickets), "calls", copyRows(state.calls), "revision", state.revision);
    }

    /**
     * Only the call history and revision, newest call first.
     */
    public synchronized Map<String, Object> display() {
        ensureOpen();
        return Map.of("calls", copyRows(state.calls), "revision", state.revision);
    }

    /**
     * Event ids are the revisions at which calls were made, so values below 1 are never valid; an
     * id older than the last twenty calls is no longer found and yields 404.
     */
    public synchronized Map<String, Object> callEvent(long eventId) {
        ensureOpen();
        if (eventId < 1) {
            throw new ApiException(400, "Identificador de chamada inválido.");
        }
        for (Map<String, Object> call : state.calls) {
            if (((Number) call.get("eventId")).longValue() == eventId) {
                return new LinkedHashMap<>(call);
            }
        }
        throw new ApiException(404, "Esta chamada não está mais no histórico do painel.");
    }

    /**
     * Checks run before any state is touched, so a rejected request changes nothing on disk or in
     * memory.
     */
    public synchronized Map<String, Object> register(String rawName, String serviceId, String priority) throws IOException {
        ensureOpen();
        String name = validateName(rawName);
        Map<String, Object> service = service(serviceId);
        requireActive(service, "Este setor está desativado.");
        // A null priority is mapped to an empty string because Set.of sets throw
        // NullPointerException when asked whether they contain null.
        if (!Set.of("normal", "preferencial").contains(priority == null ? "" : priority)) {
            throw new ApiException(400, "Selecione uma prioridade válida.");
        }
        Map<String, Long> counters = new LinkedHashMap<>(state.counters);
        // Every service in state has a counter, because load builds one per service and
        // saveService adds one for new services; addExact throws instead of wrapping on overflow.
        long sequence = Math.addExact(counters.get(serviceId), 1L);
        counters.put(serviceId, sequence);
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("id", UUID.randomUUID().toString());
        // The number is the prefix plus a sequence padded to at least three digits, so prefix "C"
        // with sequence 7 gives "C007" and sequence 1234 gives "C1234", which the number check in
        // load accepts.
        ticket.put("number", service.get("prefix") + String.format(Locale.ROOT, "%03d", sequence));
        ticket.put("name", name);
        ticket.put("serviceId", serviceId);
        ticket.put("priority", priority);
        ticket.put("status", "waiting");
        ticket.put("createdAt", Instant.now().toString());
        ticket.put("calledAt", null);
        ticket.put("destinationId", null);
        ticket.put("finishedAt", null);

        List<Map<String, Object>> tickets = new ArrayList<>(state.tickets);
        // Appending keeps the ticket list in creation order, which callNext relies on when it
        // looks for the oldest waiting ticket.
        tickets.add(ticket);
        State next = new State(nextRevision(), counters, tickets, state.calls, state.services, state.destinations);
        commit(next);
        return Map.of("ticket", new LinkedHashMap<>(ticket));
    }

    /**
     * A null or unknown service or destination id fails in the lookups with 400 before any string
     * comparison, so the equals calls below never see null.
     */
    public synchronized Map<String, Object> callNext(String serviceId, String destinationId) throws IOException {
        ensureOpen();
        Map<String, Object> service = service(serviceId);
        requireActive(service, "Este setor está desativado.");
        Map<String, Object> destination = destination(destinationId);
        requireActive(destination, "Este destino está desativado.");
        if (!((List<String>) destination.get("serviceIds")).contains(serviceId)) {
            throw new ApiException(409, "Este destino não atende o setor selecionado.");
        }
        // Only one ticket may be in the called state per destination, the same rule load enforces
        // with its set of called destinations.
        for (Map<String, Object> ticket : state.tickets) {
            if ("called".equals(ticket.get("status")) && destinationId.equals(ticket.get("destinationId"))) {
                throw new ApiException(409, "Há um atendimento em andamento neste destino. Finalize-o antes de chamar a próxima pessoa.");
            }
        }
        // The first preferential ticket wins; otherwise the oldest waiting one.
        Map<String, Object> selected = null;
        // Example: waiting tickets in the order N1 normal, N2 normal, P1 preferential gives P1, so
        // a preferential ticket is served ahead of earlier normal ones; with no preferential
        // ticket waiting, N1 is chosen.
        for (Map<String, Object> ticket : state.tickets) {
            if (!"waiting".equals(ticket.get("status")) || !serviceId.equals(ticket.get("serviceId"))) continue;
            if (selected == null) selected = ticket;
            if ("preferencial".equals(ticket.get("priority"))) {
                selected = ticket;
                break;
            }
        }
        if (selected == null) {
            throw new ApiException(409, "Não há pessoas aguardando neste setor.");
        }
        return call(selected, destinationId);
    }

    /**
     * The ticket keeps its destination and stays called, but gets a new calledAt and a new event
     * at the head of the history, so the display shows it again.
     */
    public synchronized Map<String, Object> recall(String ticketId) throws IOException {
        ensureOpen();
        Map<String, Object> ticket = findTicket(ticketId);
        if (!"called".equals(ticket.get("status"))) {
            throw new ApiException(409, "Só é possível repetir uma chamada em atendimento.");
        }
        return call(ticket, (String) ticket.get("destinationId"));
    }

    /**
     * Shared by callNext and recall; callers have already checked the ticket, destination and
     * service, and the ticket map passed in is copied rather than modified.
     */
    private Map<String, Object> call(Map<String, Object> ticket, String destinationId) throws IOException {
        Map<String, Object> updated = new LinkedHashMap<>(ticket);
        String calledAt = Instant.now().toString();
        updated.put("status", "called");
        updated.put("calledAt", calledAt);
        updated.put("destinationId", destinationId);

        // Using the new revision as event id makes ids strictly decreasing from head to tail and
        // never larger than the stored revision, both of which load checks.
        long revision = nextRevision();
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("eventId", revision);
        event.put("ticketId", updated.get("id"));
        event.put("number", updated.get("number"));
        event.put("name", updated.get("name"));
        event.put("serviceId", updated.get("serviceId"));
        event.put("destinationId", destinationId);
        // The destination name is copied at call time, so a later rename does not change events
        // already in the history.
        event.put("destinationName", destination(destinationId).get("name"));
        event.put("calledAt", calledAt);

        List<Map<String, Object>> calls = new ArrayList<>();
        calls.add(event);
        // Example: with twenty events stored, the nineteen newest are kept behind the new one and
        // the oldest is dropped; with three stored, all three are kept.
        calls.addAll(state.calls.subList(0, Math.min(CALL_HISTORY - 1, state.calls.size())));
        State next = new State(revision, state.counters, replaceTicket(updated), calls, state.services, state.destinations);
        commit(next);
        return Map.of("ticket", new LinkedHashMap<>(updated), "call", new LinkedHashMap<>(event));
    }

    public synchronized Map<String, Object> complete(String ticketId) throws IOException {
        // Only a called ticket can be completed; it keeps its calledAt and destinationId, which
        // load requires for completed tickets.
        return finish(ticketId, "called", "completed", "Só é possível finalizar uma pessoa que já foi chamada.");
    }

    public synchronized Map<String, Object> cancel(String ticketId) throws IOException {
        // Only a waiting ticket can be cancelled, so a cancelled ticket never has calledAt or
        // destinationId, matching the check in load.
        return finish(ticketId, "waiting", "cancelled", "Só é possível cancelar uma pessoa que está aguardando.");
    }

    /**
     * Not synchronized itself; it relies on complete and cancel holding the monitor. The call
     * history is left as it is, so events of finished tickets stay visible.
     */
    private Map<String, Object> finish(String ticketId, String expected, String status, String message) throws IOException {
        ensureOpen();
        Map<String, Object> ticket = findTicket(ticketId);
        if (!expected.equals(ticket.get("status"))) {
            throw new ApiException(409, message);
        }
        Map<String, Object> updated = new LinkedHashMap<>(ticket);
        updated.put("status", status);
        updated.put("finishedAt", Instant.now().toString());
        State next = new State(nextRevision(), state.counters, replaceTicket(updated), state.calls,
                state.services, state.destinations);
        commit(next);
        return Map.of("ticket", new LinkedHashMap<>(updated));
    }

    public synchronized Map<String, Object> configuration() {
        ensureOpen();
        return Map.of("services", copyRows(state.services), "destinations", copyRows(state.destinations), "revision", state.revision);
    }

    /**
     * A null id creates a service; any other id must name an existing one, or adminEntity throws
     * 400 or 404.
     */
    public synchronized Map<String, Object> saveService(String id, String rawName, String rawPrefix) throws IOException {
        ensureOpen();
        String name = validateLabel(rawName);
        String prefix = validatePrefix(rawPrefix);
        Map<String, Object> current = id == null ? null : adminEntity(state.services, id);
        // The limit of 100 applies only when adding, so existing services can still be edited at
        // the limit.
        if (current == null && state.services.size() >= 100) throw new ApiException(409, "O limite de 100 setores foi atingido.");
        ensureUniqueName(state.services, id, name);
        for (Map<String, Object> service : state.services) {
            // With a null id every service is compared, including inactive ones, so a prefix is
            // never shared by two services.
            if (!service.get("id").equals(id) && service.get("prefix").equals(prefix)) {
                throw new ApiException(409, "Esse prefixo já pertence a outro setor, inclusive se estiver desativado.");
            }
        }
        // Stored ticket numbers must start with their service's current prefix, as load checks, so
        // changing it after any ticket was issued would make the file fail to load.
        if (current != null && !current.get("prefix").equals(prefix) && state.counters.get(id) > 0) {
            throw new ApiException(409, "O prefixo não pode mudar depois da emissão de uma senha.");
        }
        // A generated id is "setor-" plus a UUID, letters, digits and hyphens only, so it passes
        // the id pattern load applies.
        String targetId = current == null ? "setor-" + UUID.randomUUID() : id;
        Map<String, Object> replacement = Map.of("id", targetId, "name", name, "prefix", prefix,
                "active", current == null || Boolean.TRUE.equals(current.get("active")));
        Map<String, Long> counters = new LinkedHashMap<>(state.counters);
        // putIfAbsent leaves an existing service's sequence untouched and starts a new service at
        // 0.
        counters.putIfAbsent(targetId, 0L);
        commit(new State(nextRevision(), counters, state.tickets, state.calls,
                replaceEntity(state.services, replacement), state.destinations));
        return configuration();
    }

    public synchronized Map<String, Object> setServiceActive(String id, boolean active) throws IOException {
        ensureOpen();
        Map<String, Object> entity = adminEntity(state.services, id);
        // Deactivation is refused while the service has waiting or called tickets, since load
        // rejects open tickets in an inactive service; activation has no precondition.
        if (!active && state.tickets.stream().anyMatch(ticket -> id.equals(ticket.get("serviceId"))
                && Set.of("waiting", "called").contains(ticket.get("status")))) {
            throw new ApiException(409, "Finalize ou cancele as senhas abertas antes de desativar este setor.");
        }
        // When the flag already has the requested value, nothing is written and the revision does
        // not change.
        if (Boolean.valueOf(active).equals(entity.get("active"))) return configuration();
        Map<String, Object> replacement = new LinkedHashMap<>(entity);
        replacement.put("active", active);
        commit(new State(nextRevision(), state.counters, state.tickets, state.calls,
                replaceEntity(state.services, replacement), state.destinations));
        return configuration();
    }

    /**
     * A null id creates a destination; an existing one cannot be edited while a ticket is called
     * there.
     */
    public synchronized Map<String, Object> saveDestination(String id, String rawName, List<String> serviceIds) throws IOException {
        ensureOpen();
        String name = validateLabel(rawName);
        Map<String, Object> current = id == null ? null : adminEntity(state.destinations, id);
        if (current == null && state.destinations.size() >= 100) throw new ApiException(409, "O limite de 100 destinos foi atingido.");
        ensureDestinationFree(id);
        ensureUniqueName(state.destinations, id, name);
        // Linked services must exist but may be inactive; the result is an immutable list in the
        // order given.
        List<String> services = validateServiceIds(serviceIds, state.services);
        Map<String, Object> replacement = Map.of("id", current == null ? "destino-" + UUID.randomUUID() : id,
                "name", name, "serviceIds", services,
                "active", current == null || Boolean.TRUE.equals(current.get("active")));
        commit(new State(nextRevision(), state.counters, state.tickets, state.calls, state.services,
                replaceEntity(state.destinations, replacement)));
        return configuration();
    }

    public synchronized Map<String, Object> setDestinationActive(String id, boolean active) throws IOException {
        ensureOpen();
        Map<String, Object> entity = adminEntity(state.destinations, id);
        // A destination with a called ticket cannot be deactivated, since load rejects a called
        // ticket at an inactive destination.
        if (!active) ensureDestinationFree(id);
        if (Boolean.valueOf(active).equals(entity.get("active"))) return configuration();
        Map<String, Object> replacement = new LinkedHashMap<>(entity);
        replacement.put("active", active);
        commit(new State(nextRevision(), state.counters, state.tickets, state.calls, state.services,
                replaceEntity(state.destinations, replacement)));
        return configuration();
    }

    /**
     * A null id means a destination being created, which cannot have tickets yet, so the check is
     * skipped.
     */
    private void ensureDestinationFree(String id) {
        if (id != null && state.tickets.stream().anyMatch(ticket -> id.equals(ticket.get("destinationId"))
                && "called".equals(ticket.get("status")))) {
            throw new ApiException(409, "Este destino está em atendimento. Finalize-o antes de alterar o cadastro.");
        }
    }

    /**
     * Unlike entity, malformed ids get 400 and well-formed unknown ids get 404; the stored row
     * itself is returned, not a copy.
     */
    private static Map<String, Object> adminEntity(List<Map<String, Object>> rows, String id) {
        if (id == null || id.isBlank() || id.length() > 100) throw new ApiException(400, "Identificador inválido.");
        for (Map<String, Object> row : rows) if (row.get("id").equals(id)) return row;
        throw new ApiException(404, "Cadastro não encontrado.");
    }

    /**
     * Keeps row order and replaces the row with the same id; when none matches, the replacement is
     * appended, which is how new services and destinations are added.
     */
    private static List<Map<String, Object>> replaceEntity(List<Map<String, Object>> rows, Map<String, Object> replacement) {
        List<Map<String, Object>> next = new ArrayList<>();
        boolean replaced = false;
        for (Map<String, Object> row : rows) {
            boolean same = row.get("id").equals(replacement.get("id"));
            next.add(same ? replacement : row);
            replaced |= same;
        }
        if (!replaced) next.add(replacement);
        return next;
    }

    private static void requireActive(Map<String, Object> entity, String message) {
        // A missing or non-Boolean active value counts as inactive.
        if (!Boolean.TRUE.equals(entity.get("active"))) throw new ApiException(409, message);
    }

    private static String validateLabel(String rawName) {
        // Reuses the name rules (control characters, surrogates, trimming, collapsed spaces, at
        // least 2 code points) and lowers the maximum from 100 to 60 code points.
        String name = validateName(rawName);
        if (name.codePointCount(0, name.length()) > 60) {
            throw new ApiException(400, "O nome do cadastro deve ter entre 2 e 60 caracteres.");
        }
        return name;
    }

    private static String validatePrefix(String prefix) {
        // Only one to three ASCII capital letters are accepted, which also keeps the prefix
        // literal when load puts it into a regular expression.
        if (prefix == null || !prefix.matches("[A-Z]{1,3}")) {
            throw new ApiException(400, "O prefixo deve conter de 1 a 3 letras maiúsculas, sem acentos.");
        }
        return prefix;
    }

    // Lower-cased and stripped of accents, so that names differing only in those count as equal.
    private static String comparableName(String name) {
        // Example: "Clínica" decomposes the accented letter into "i" plus a combining mark, the
        // mark is removed and the result is "clinica", equal to the form of "CLINICA".
        return Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The row with the same id is skipped, so a record can keep its own name or change only its
     * case; with a null id every row is compared.
     */
    private static void ensureUniqueName(List<Map<String, Object>> rows, String id, String name) {
        String normalized = comparableName(name);
        for (Map<String, Object> row : rows) {
            if (!row.get("id").equals(id) && comparableName((String) row.get("name")).equals(normalized)) {
                throw new ApiException(409, "Já existe um cadastro com esse nome, inclusive entre os desativados.");
            }
        }
    }

    private static List<String> validateServiceIds(List<String> serviceIds, List<Map<String, Object>> services) {
        // Null, empty and lists of more than 100 entries all get the same 400.
        if (serviceIds == null || serviceIds.isEmpty() || serviceIds.size() > 100) {
            throw new ApiException(400, "Escolha ao menos um setor para este destino.");
        }
        Set<String> unique = new HashSet<>();
        for (String serviceId : serviceIds) {
            // Each id must name an existing service, or entity throws 400.
            entity(services, serviceId, "setor");
            if (!unique.add(serviceId)) throw new ApiException(400, "Não repita setores no mesmo destino.");
        }
        return List.copyOf(serviceIds);
    }

    /**
     * Used only while loading; its IllegalArgumentException and ApiException failures reach the
     * constructor, which reports the file as invalid.
     */
    private static void validateConfiguration(List<Map<String, Object>> services, List<Map<String, Object>> destinations) {
        if (services.isEmpty() || services.size() > 100 || destinations.isEmpty() || destinations.size() > 100) {
            throw new IllegalArgumentException("Quantidade de cadastros inválida");
        }
        Set<String> serviceIds = new HashSet<>();
        Set<String> prefixes = new HashSet<>();
        Set<String> serviceNames = new HashSet<>();
        for (Map<String, Object> service : services) {
            String id = string(service.get("id"));
            // Ids must be 1 to 100 letters, digits or hyphens and unique among services.
            if (!id.matches("[a-zA-Z0-9-]{1,100}") || !serviceIds.add(id)) throw new IllegalArgumentException("Identificador de setor inválido");
            String name = string(service.get("name"));
            // Comparing with validateLabel's result rejects stored names with outer whitespace or
            // repeated spaces, because validation would change them; names equal after removing
            // case and accents count as duplicates.
            if (!name.equals(validateLabel(name)) || !serviceNames.add(comparableName(name))) throw new IllegalArgumentException("Nome de setor inválido");
            validatePrefix(string(service.get("prefix")));
            if (!prefixes.add(string(service.get("prefix"))) || !(service.get("active") instanceof Boolean)) {
                throw new IllegalArgumentException("Configuração de setor inválida");
            }
        }
        Set<String> destinationIds = new HashSet<>();
        Set<String> destinationNames = new HashSet<>();
        for (Map<String, Object> destination : destinations) {
            String id = string(destination.get("id"));
            if (!id.matches("[a-zA-Z0-9-]{1,100}") || !destinationIds.add(id)) throw new IllegalArgumentException("Identificador de destino inválido");
            String name = string(destination.get("name"));
            if (!name.equals(validateLabel(name)) || !destinationNames.add(comparableName(name))
                    || !(destination.get("active") instanceof Boolean)) {
                throw new IllegalArgumentException("Configuração de destino inválida");
            }
            if (!(destination.get("serviceIds") instanceof List<?> rawList)) {
                throw new IllegalArgumentException("Vínculo de destino inválido");
            }
            List<String> linked = new ArrayList<>();
            for (Object value : rawList) linked.add(string(value));
            // The destination map is changed in place to hold the validated immutable list; rows
            // gives mutable LinkedHashMap rows and schema 1 uses copies, so the put succeeds.
            destination.put("serviceIds", validateServiceIds(linked, services));
        }
    }

    /**
     * Null, blank and over-long ids get 400 without a search; a well-formed id not present gets
     * 404.
     */
    private Map<String, Object> findTicket(String ticketId) {
        if (ticketId == null || ticketId.isBlank() || ticketId.length() > 100) {
            throw new ApiException(400, "Identificador de senha inválido.");
        }
        for (Map<String, Object> ticket : state.tickets) {
            if (ticketId.equals(ticket.get("id"))) return ticket;
        }
        throw new ApiException(404, "Senha não encontrada.");
    }

    /**
     * Returns a new list of the same size and order; callers pass tickets found in the current
     * state, so exactly one entry is swapped.
     */
    private List<Map<String, Object>> replaceTicket(Map<String, Object> replacement) {
        List<Map<String, Object>> tickets = new ArrayList<>(state.tickets.size());
        for (Map<String, Object> ticket : state.tickets) {
            tickets.add(ticket.get("id").equals(replacement.get("id")) ? replacement : ticket);
        }
        return tickets;
    }

    private long nextRevision() {
        // Throws on overflow instead of wrapping, which would break the growing revisions and the
        // event order load checks.
        return Math.addExact(state.revision, 1L);
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("Armazenamento fechado");
    }

    // The new state only becomes current once it has been written to disk.
    private void commit(State next) throws IOException {
        // If the write throws, state stays at the previous value, and the atomic move leaves the
        // file either fully old or fully new, so memory and disk still agree.
        persist(next);
        state = next;
    }

    private void persist(State value) throws IOException {
        // Always written as schema 2, so a migrated schema 1 file is not written back in the old
        // form.
        Map<String, Object> data = Map.of("schemaVersion", 2, "revision", value.revision, "counters",
                value.counters, "tickets", value.tickets, "calls", value.calls, "services", value.services,
                "destinations", value.destinations);
        writeAtomic(dataFile, data);
    }

    static void writeAtomic(Path target, Object value) throws IOException {
        byte[] bytes = Json.stringify(value).getBytes(StandardCharsets.UTF_8);
        // The temporary file sits in the target's own directory, because an atomic move generally
        // requires both paths on the same file system.
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Forcing content and metadata to storage before the move keeps a crash from
                // leaving the target renamed but with incomplete data.
                channel.force(true);
            }
            // Retry the move with exponential backoff while access to the target is denied.
            for (int attempt = 0;; attempt++) {
                try {
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (AccessDeniedException error) {
                    // Sleeps of 25, 50, 100, 200, 400 and 800 ms come between seven move attempts,
                    // about 1.6 s in all; the seventh failure is rethrown.
                    if (attempt >= 6) throw error;
                    try {
                        Thread.sleep(25L << attempt);
                    } catch (InterruptedException interrupted) {
                        // The interrupt flag is restored before reporting failure, so callers can
                        // still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new IOException("Gravação interrompida antes da confirmação.", interrupted);
                    }
                }
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Rebuilds a State from parsed data and throws on any inconsistency, checking the
     * configuration first, then counters, tickets and finally call events that refer back to those
     * tickets.
     */
    private static State load(Map<String, Object> data) {
        long schemaVersion = integer(data.get("schemaVersion"));
        if (schemaVersion != 1 && schemaVersion != 2) {
            throw new IllegalArgumentException("Versão não suportada");
        }
        List<Map<String, Object>> services = schemaVersion == 1 ? copyRows(SERVICES) : rows(data.get("services"));
        List<Map<String, Object>> destinations = schemaVersion == 1 ? copyRows(DESTINATIONS) : rows(data.get("destinations"));
        validateConfiguration(services, destinations);
        long revision = integer(data.get("revision"));
        if (revision < 0) throw new IllegalArgumentException("Revisão inválida");
        Map<String, Object> rawCounters = object(data.get("counters"));
        Map<String, Long> counters = new LinkedHashMap<>();
        for (Map<String, Object> service : services) {
            String id = (String) service.get("id");
            // Only counters for known services are read; a missing counter fails in integer, and
            // entries for unknown ids are ignored.
            long sequence = integer(rawCounters.get(id));
            if (sequence < 0) throw new IllegalArgumentException("Contador inválido");
            counters.put(id, sequence);
        }

        List<Map<String, Object>> tickets = rows(data.get("tickets"));
        Set<String> ticketIds = new HashSet<>();
        Set<String> ticketNumbers = new HashSet<>();
        Set<String> calledDestinations = new HashSet<>();
        Map<String, Map<String, Object>> ticketsById = new LinkedHashMap<>();
        for (Map<String, Object> ticket : tickets) {
            String id = string(ticket.get("id"));
            // Ticket ids must parse as UUIDs, as register generates them; a bad format throws
            // IllegalArgumentException.
            UUID.fromString(id);
            if (!ticketIds.add(id)) throw new IllegalArgumentException("Senha duplicada");
            ticketsById.put(id, ticket);
            String name = string(ticket.get("name"));
            if (!name.equals(validateName(name))) throw new IllegalArgumentException("Nome inválido");
            String serviceId = string(ticket.get("serviceId"));
            Map<String, Object> service = entity(services, serviceId, "setor");
            String number = string(ticket.get("number"));
            String prefix = (String) service.get("prefix");
            if (!number.matches(prefix + "[0-9]{3,}") || !ticketNumbers.add(number)) {
                throw new IllegalArgumentException("Número inválido");
            }
            // Example: prefix "L" with counter 12 accepts "L007", rejects "L013" as beyond the
            // counter and rejects "L7" for having fewer than three digits.
            long numberValue = Long.parseLong(number.substring(prefix.length()));
            if (numberValue < 1 || numberValue > counters.get(serviceId)) {
                throw new IllegalArgumentException("Sequência inconsistente");
            }
            if (!Set.of("normal", "preferencial").contains(string(ticket.get("priority")))) {
                throw new IllegalArgumentException("Prioridade inválida");
            }
            String status = string(ticket.get("status"));
            if (!Set.of("waiting", "called", "completed", "cancelled").contains(status)) {
                throw new IllegalArgumentException("Status inválido");
            }
            // Waiting and called tickets require an active service, the same rule setServiceActive
            // enforces before deactivating.
            if (("waiting".equals(status) || "called".equals(status)) && !Boolean.TRUE.equals(service.get("active"))) {
                throw new IllegalArgumentException("Setor inativo com fila aberta");
            }
            timestamp(ticket.get("createdAt"));
            // Called and completed tickets need a call time and a known destination; a called
            // ticket also needs that destination active and not shared with another called ticket.
            if ("called".equals(status) || "completed".equals(status)) {
                timestamp(ticket.get("calledAt"));
                String destinationId = string(ticket.get("destinationId"));
                Map<String, Object> destination = entity(destinations, destinationId, "destino");
                if ("called".equals(status) && !Boolean.TRUE.equals(destination.get("active"))) {
                    throw new IllegalArgumentException("Destino inativo em uso");
                }
                if ("called".equals(status) && !calledDestinations.add(destinationId)) {
                    throw new IllegalArgumentException("Destino ocupado duas vezes");
                }
            } else if (ticket.get("calledAt") != null || ticket.get("destinationId") != null) {
                throw new IllegalArgumentException("Chamada inconsistente");
            }
            // Only completed and cancelled tickets carry a finishedAt timestamp; the others must
            // leave it null.
            if ("completed".equals(status) || "cancelled".equals(status)) {
                timestamp(ticket.get("finishedAt"));
            } else if (ticket.get("finishedAt") != null) {
                throw new IllegalArgumentException("Finalização inconsistente");
            }
        }

        // Call events are stored newest first, with strictly decreasing ids.
        List<Map<String, Object>> calls = rows(data.get("calls"));
        if (calls.size() > CALL_HISTORY) throw new IllegalArgumentException("Histórico inválido");
        long previousEvent = Long.MAX_VALUE;
        for (Map<String, Object> event : calls) {
            long eventId = integer(event.get("eventId"));
            // Ids must lie between 1 and the stored revision and fall strictly from one event to
            // the next; the first comparison is against Long.MAX_VALUE, so any positive first id
            // passes it.
            if (eventId < 1 || eventId > revision || eventId >= previousEvent) {
                throw new IllegalArgumentException("Evento fora de ordem");
            }
            previousEvent = eventId;
            Map<String, Object> ticket = ticketsById.get(string(event.get("ticketId")));
            if (ticket == null) throw new IllegalArgumentException("Evento sem senha");
            for (String field : List.of("number", "name", "serviceId", "destinationId")) {
                if (!string(event.get(field)).equals(ticket.get(field))) throw new IllegalArgumentException("Evento inconsistente");
            }
            // The destination name is checked only as a label, not against the destination's
            // current name, which may have been renamed after the call.
            validateLabel(string(event.get("destinationName")));
            timestamp(event.get("calledAt"));
        }
        return new State(revision, counters, tickets, calls, services, destinations);
    }

    /**
     * Returns the stripped name with runs of spaces collapsed, for example "  Ana   Maria "
     * becomes "Ana Maria", 9 code points long.
     */
    static String validateName(String rawName) {
        if (rawName == null) throw new ApiException(400, "Informe o nome da pessoa.");
        for (int index = 0; index < rawName.length(); index++) {
            char value = rawName.charAt(index);
            // The check runs on the raw input, so a tab or newline is rejected even at the ends,
            // where stripping would otherwise have removed it.
            if (Character.isISOControl(value) || Character.getType(value) == Character.FORMAT) {
                throw new ApiException(400, "O nome não pode conter caracteres de controle.");
            }
            // Surrogates are only accepted as complete pairs.
            if (Character.isHighSurrogate(value)) {
                if (index + 1 >= rawName.length() || !Character.isLowSurrogate(rawName.charAt(index + 1))) {
                    throw new ApiException(400, "Nome com caractere inválido.");
                }
                index++;
            } else if (Character.isLowSurrogate(value)) {
                throw new ApiException(400, "Nome com caractere inválido.");
            }
        }
        // Only runs of the ordinary space are collapsed; strip removes any Unicode whitespace at
        // the ends.
        String name = rawName.strip().replaceAll(" +", " ");
        // Length counts code points, so a character stored as a surrogate pair counts once.
        int length = name.codePointCount(0, name.length());
        if (length < 2 || length > 100) {
            throw new ApiException(400, "O nome deve ter entre 2 e 100 caracteres.");
        }
        return name;
    }

    private Map<String, Object> service(String id) {
        return entity(state.services, id, "setor");
    }

    private Map<String, Object> destination(String id) {
        return entity(state.destinations, id, "destino");
    }

    /**
     * A null or unknown id matches no row and gets 400; the stored row is returned, so callers
     * only read it.
     */
    private static Map<String, Object> entity(List<Map<String, Object>> rows, String id, String label) {
        for (Map<String, Object> row : rows) {
            if (row.get("id").equals(id)) return row;
        }
        throw new ApiException(400, "Selecione um " + label + " válido.");
    }

    static Map<String, Object> object(Object value) {
        // Keys must be strings; the result is a mutable LinkedHashMap in the source's iteration
        // order.
        if (!(value instanceof Map<?, ?> raw)) throw new IllegalArgumentException("Objeto JSON esperado");
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) result.put(string(entry.getKey()), entry.getValue());
        return result;
    }

    private static List<Map<String, Object>> rows(Object value) {
        // Every element must be an object, converted with object.
        if (!(value instanceof List<?> raw)) throw new IllegalArgumentException("Lista esperada");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : raw) rows.add(object(item));
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> copyRows(List<Map<String, Object>> source) {
        List<Map<String, Object>> result = new ArrayList<>(source.size());
        for (Map<String, Object> row : source) {
            Map<String, Object> copy = new LinkedHashMap<>(row);
            if (copy.get("serviceIds") instanceof List<?> serviceIds) {
                copy.put("serviceIds", new ArrayList<>((List<String>) serviceIds));
            }
            result.add(copy);
        }
        return result;
    }

    private static String string(Object value) {
        // Null and any non-string value are rejected.
        if (!(value instanceof String text)) throw new IllegalArgumentException("Texto esperado");
        return text;
    }

    private static long integer(Object value) {
        // Null and any type other than Long and Integer, including other Number subclasses, are
        // rejected.
        if (!(value instanceof Long) && !(value instanceof Integer)) {
            throw new IllegalArgumentException("Inteiro esperado");
        }
        return ((Number) value).longValue();
    }

    private static void timestamp(Object value) {
        try {
            // The parsed value is discarded; only the ISO-8601 instant format that
            // Instant.toString produces is required.
            Instant.parse(string(value));
        } catch (DateTimeParseException error) {
            throw new IllegalArgumentException("Data inválida", error);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            try {
                lock.release();
            } finally {
                lockChannel.close();
            }
        }
    }
}
