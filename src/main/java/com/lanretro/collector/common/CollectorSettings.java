package com.lanretro.collector.common;

import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.event.Normalizer;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.TimeUtils;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds collector settings, as well as logic for enriching events.
 */
public final class CollectorSettings {
    private static final Logger logger = LoggerFactory.getLogger(CollectorSettings.class);

    private final boolean isRetainOriginalData;

    private final String productUUID;
    private final String productName;
    private final String collectorID;
    private final String collectorName;
    private final String collectorDeviceIP;
    private final String collectorDeviceName;

    public CollectorSettings(Settings settings, String productUUID) {
        FlexMap m = FlexMap.over(settings);

        isRetainOriginalData = m.getBoolean("retain_original_data", false);

        this.productUUID = Objects.requireNonNull(productUUID, "productUUID");
        this.productName = Products.productName(productUUID);
        this.collectorID = SimpleModule.appUuid(settings);
        this.collectorName = SimpleModule.appName(settings);
        this.collectorDeviceIP = Localhost.address;
        this.collectorDeviceName = Localhost.hostname;
    }

    /**
     * Any undecodable or missing time yields 0, which callers treat as "no time".
     */
    private static long getTime(Map<String, Object> event, String name) {
        Object time = event.get(name);
        try {
            return TimeUtils.decodeTime(time);
        } catch (Exception e) {
            logger.warn("Invalid time, {}: {}", name, time);
            if (logger.isTraceEnabled()) {
                logger.trace("Invalid time found in event:\n{}", Json.format(event));
            }
            return 0L;
        }
    }

    /**
     * With no usable device_time the event is stamped with the current wall-clock time and no
     * end_time is set.
     */
    private static void addEventTime(Map<String, Object> event) {
        long time = getTime(event, "device_time");
        if (time > 0L) {
            event.put("time", time);

            Object obj = event.get("count");
            if (obj instanceof Number) {
                // The end time is set only for aggregated events (count above 1); it falls back to
                // the start time so end_time is never earlier than time.
                if (((Number)obj).intValue() > 1L) {
                    long end = getTime(event, "device_end_time");
                    if (end > 0L) {
                        event.put("end_time", end);
                    } else {
                        event.put("end_time", time);
                    }
                }
            }
        } else {
            event.put("time", System.currentTimeMillis());
        }
    }

    /**
     * Enriches the event with default values for fields that are not typically specific to the product.
     *
     * @param event the event to be enriched
     * @return the enriched event
     */
    public final Map<String, Object> enrichEvent(final Map<String, Object> event) {
        // The map is mutated in place, so callers must pass a modifiable map.
        Objects.requireNonNull(event, "event");

        // Product fields are defaults only, so a translator may set its own; collector fields and
        // version below are always overwritten.
        event.putIfAbsent("product_uid", productUUID);
        event.putIfAbsent("product_name", productName);

        event.put("collector_uid", this.collectorID);
        event.put("collector_name", this.collectorName);
        event.put("collector_device_ip", this.collectorDeviceIP);
        event.put("collector_device_name", this.collectorDeviceName);

        event.put("version", "1.0");

        // Zero placeholders guarantee these keys exist before the event id is derived.
        event.putIfAbsent("category_id", 0);
        event.putIfAbsent("type_id", 0);
        event.putIfAbsent("id", 0);

        // Time and the defaults above must be in place before the event id is added, which runs
        // last.
        addEventTime(event);
        Normalizer.addEventId(event);

        return event;
    }

    /**
     * Enriches the event with common default values and product-specific data.
     *
     * @param event                 the event to be enriched
     * @param productSpecificData   information specific to the product from which the event originated
     * @return the enriched event
     */
    public Map<String, Object> enrichEvent(final Map<String, Object> event,
                                           Map<String, Object> productSpecificData) {

        enrichEvent(event);

        // This replaces any existing product_data, including a null value when none is given.
        event.put("product_data", productSpecificData);

        return event;
    }

    /**
     * Enriches the event with common default values, an original data object and product-specific data.
     *
     * @param event                 the event to be enriched
     * @param originalDataSupplier  supplies the original data object to be added to the event
     * @param productSpecificData   information specific to the product from which the event originated
     * @return the enriched event
     */
    public Map<String, Object> enrichEvent(final Map<String, Object> event,
                                           Supplier<Object> originalDataSupplier,
                                           Map<String, Object> productSpecificData) {

        enrichEvent(event);

        // The supplier is called only when retention is enabled, so costly original data is built
        // only when needed.
        if (isRetainOriginalData)
            event.put("orig_data", originalDataSupplier.get());

        event.put("product_data", productSpecificData);

        return event;
    }

    /**
     * Enriches the event with common default values and an original data object.
     *
     * @param event                 the event to be enriched
     * @param originalData the original data object to be added to the event
     * @return the enriched event
     */
    public Map<String, Object> enrichEventWithOriginalData(final Map<String, Object> event, Object originalData) {

        enrichEvent(event);

        if (isRetainOriginalData)
            event.put("orig_data", originalData);

        return event;
    }

    public boolean isRetainOriginalData() {
        return isRetainOriginalData;
    }
}
