/*
 * Keeps each Java type's extensions in a map keyed by metadata name, which create fills and
 * listAll filters.
 */
package halo;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.query.SimpleQuery;

/**
 * Stand-in for Halo's extension store: keeps extensions in memory, per Java type. Only create,
 * delete and listAll (with an equality field query or none) work; every other member throws.
 */
@RequiredArgsConstructor
public class InMemoryExtensionClient implements ReactiveExtensionClient {

    private final ObjectMapper objectMapper;
    private final Map<Class<?>, Map<String, Extension>> store = new ConcurrentHashMap<>();

    private Map<String, Extension> of(Class<?> type) {
        return store.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        var selector = options == null ? null : options.getFieldSelector();
        Predicate<E> matches = e -> true;
        if (selector != null) {
            if (!(selector.query() instanceof SimpleQuery query)) {
                throw new UnsupportedOperationException("only an equality field query: " + selector);
            }
            String pointer = "/" + query.getFieldName().replace('.', '/');
            matches = e -> query.getValue().equals(objectMapper.valueToTree(e).at(pointer).asText(null));
        }
        // The sort argument is ignored and items come in map order, unlike Halo, which sorts by
        // it; a label selector in the options is also ignored, where Halo applies it.
        return Flux.fromIterable(of(type).values()).map(type::cast).filter(matches);
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> {
            var metadata = extension.getMetadata();
            if (metadata.getName() == null) {
                metadata.setName(metadata.getGenerateName() + UUID.randomUUID().toString().substring(0, 5));
            }
            metadata.setVersion(0L);
            metadata.setCreationTimestamp(Instant.now());
            if (of(extension.getClass()).putIfAbsent(metadata.getName(), extension) != null) {
                throw new IllegalArgumentException("name already taken: " + metadata.getName());
            }
            return extension;
        });
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromCallable(() -> {
            of(extension.getClass()).remove(extension.getMetadata().getName());
            return extension;
        });
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
            Comparator<E> comparator, int page, int size) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options, PageRequest page) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void watch(Watcher watcher) {
        throw new UnsupportedOperationException();
    }
}
