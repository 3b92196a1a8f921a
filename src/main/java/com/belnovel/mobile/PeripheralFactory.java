/*
 * Keeps one static registry of builders, keyed by connection-type name. addPeripheralBuilder fills
 * it and the lookup methods read from it, so all callers share the same registrations.
 */
package com.belnovel.mobile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PeripheralFactory
 * <p/>
 * Factory for building controllers for various peripherals.
 */
public class PeripheralFactory
{
    private static final Map<String, PeripheralBuilder> builders = new HashMap<>();

    /**
     * Expects a builder to be registered for the given type, because the map lookup result is used
     * directly.
     */
    public static List<Peripheral> getPeripherals(String connectionType)
    {
        return builders.get(connectionType)
                       .getSupportedPeripherals();
    }

    public static Peripheral getPeripheral(String connectionType, int productId)
    {
        // Returns null for a null, empty or unregistered type; otherwise it returns the matching
        // builder's result for the ID.
        if (connectionType != null && !connectionType.isEmpty() && builders.keySet()
                                                                           .contains(connectionType))
            return builders.get(connectionType)
                           .buildPeripheral(productId);

        return null;
    }

    public static void addPeripheralBuilder(String connectionType, PeripheralBuilder builder)
    {
        if (connectionType == null || connectionType.isEmpty())
            return;

        // Registering the same type again replaces the earlier builder.
        builders.put(connectionType, builder);
    }

    public interface PeripheralBuilder<T extends Peripheral>
    {
        List<T> getSupportedPeripherals();

        T buildPeripheral(int peripheralId);
    }
}
