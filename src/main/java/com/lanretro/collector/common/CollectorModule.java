package com.lanretro.collector.common;

import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple transform module that converts input events to output events. To implement a translator, derive
 * this class and implement {@link #translate(Map)}.
 */
public abstract class CollectorModule extends TransformerModule<Message, Message> {
    private static final Logger logger = LoggerFactory.getLogger(CollectorModule.class);

    private final CollectorSettings collectorSettings;

    protected final boolean retainRawData;

    /**
     * Create a new {@code CollectorModule} based on a config object, a source and a sink.
     *
     * @param config the settings object to be used to configure this {@code CollectorModule} and its base classes
     * @param source messages received from this source will be transformed and sent to {@code sink}
     * @param sink   the {@code sink} to receive the transformed messages
     */
    public CollectorModule(Settings config,
                           Source<Message> source,
                           Sink<Message> sink) {
        super(config, source, sink);

        // The product UUID must be resolved here, during construction, because CollectorSettings
        // rejects a null UUID; a subclass override of ProductUUID() runs before the subclass's own
        // fields are set.
        collectorSettings = new CollectorSettings(config, productUUID(config));
        retainRawData = collectorSettings.isRetainOriginalData();
    }

    /**
     * Provides the product's UUID, which identifies the source product, e.g. {@link Products#UUID_ATP}.  The
     * UUID is used to fill-in the product name, and to default {@code product_uid} if not sent in the event data.
     * A default value is provided for convenience, however, it may be overridden to identify a product.
     *
     * @return the UUID associated with the source product that's being assigned to the event
     */
    protected String ProductUUID() {
        return null;
    }

    /**
     * An overridden ProductUUID() wins over the "product_uid" setting; if both are null the
     * CollectorSettings constructor throws.
     */
    private String productUUID(Settings config) {
        String uid = ProductUUID();
        if (uid != null)
            return uid;

        return config.getString("product_uid");
    }

    /**
     * Translate input event data to an output object. To implement a translator, derive this class and implement this method.
     *
     * @param data the input event data
     * @return the translated object, or {@code null}
     */
    protected abstract Map<String, Object> translate(Map<String, Object> data);

    /** list of type ids that are detection events */
    private static final Set<String> detectionEventTypes;

    static {
        detectionEventTypes = new HashSet<>();
        detectionEventTypes.add("8025");
        detectionEventTypes.add("8026");
        detectionEventTypes.add("8027");
        detectionEventTypes.add("8028");
        detectionEventTypes.add("8029");
        detectionEventTypes.add("8030");
        detectionEventTypes.add("8031");
        detectionEventTypes.add("8032");
        detectionEventTypes.add("8033");
        detectionEventTypes.add("8034");
        detectionEventTypes.add("8035");
        detectionEventTypes.add("8036");
        detectionEventTypes.add("8037");
        detectionEventTypes.add("8038");
        detectionEventTypes.add("8040");
        detectionEventTypes.add("8050");
    }

    /**
     * The type id is compared as a string, so an Integer 8025 and the string "8025" both match; a
     * missing type_id becomes "null" and never matches.
     */
    protected static boolean isDetectionEvent(Map<String, Object> data) {
        String typeId = String.valueOf(data.get("type_id"));
        return detectionEventTypes.contains(typeId);
    }

    @Override
    protected void consume(Message message) throws InterruptedException {
        try {
            // Decoding failures arrive as IOException and are logged below, so one bad message
            // never stops the consumer.
            Object data = message.decode();
            Map<String, Object> meta = message.metadata();
            if (data instanceof Map) {
                process((Map) data, meta);
            } else if (data instanceof List) {
                // The cast is unchecked; a list element that is not a map fails on assignment and
                // is logged as a processing failure, dropping the rest of that list.
                for (Map<String, Object> map : (List<Map<String, Object>>) data) {
                    process(map, meta);
                }
            } else if (data != null) {
                logger.warn("Invalid message type: {}", data.getClass().getName());
            } else {
                logger.warn("Empty message (no data)");
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException e) {
            logger.warn("Unable to decode message: {}", message, e);
        } catch (Exception e) {
            logger.warn("Unable to process message: {}", message, e);
        }
    }

    private void process(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException {
        // A null result from translate() drops the event silently, which lets subclasses filter
        // input.
        Map<String, Object> event = translate(data);
        if (event != null) {
            put(event, meta);
        }
    }

    /**
     * Enrichment happens on the translated map itself, and the incoming metadata travels unchanged
     * with the new message.
     */
    protected void put(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException {
        put(SimpleMessage.message(collectorSettings.enrichEvent(data), meta));
    }
}
