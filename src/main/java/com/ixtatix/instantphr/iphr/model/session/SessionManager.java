/*
 * Process-wide store of device records, the most recent peripherals, the preferred glucose,
 * temperature and weight units, and a syncing flag. It is persisted by Java serialization to a
 * private app file. getInstance loads the saved object the first time, creates an empty one if
 * none could be read, and registers the instance as the Session listener on every call. Each
 * mutator writes the whole object back through save(), so every change rewrites the full file.
 * Session submit callbacks add or remove records.
 */
package com.ixtatix.instantphr.iphr.model.session;

import android.content.Context;
import android.support.v7.util.SortedList;
import android.util.Log;

import com.ixtatix.instantphr.iphr.PHRApplication;
import com.ixtatix.instantphr.iphr.vitals.RecordGrouper;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.SessionListener;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionManager implements SessionListener, Serializable {
    private static SessionManager instance;
    private static String fileName = "userdata";
    /**
     * Records keyed by activity ID. Its monitor also guards the unit setters.
     */
    private final Map<String, Record> records = new HashMap<>();
    private final List<Peripheral> primaryPeripherals = new ArrayList<>();
    private final List<Peripheral> secondaryPeripherals = new ArrayList<>();
    private Unit.Glucose glucoseUnit = Unit.Glucose.MGDL;
    private Unit.Temperature temperatureUnit = Unit.Temperature.Celsius;
    private Unit.Weight weightUnit = Unit.Weight.Kilograms;
    /**
     * Date grouping derived from records. Being transient, it is not written out, and its
     * initializer does not run on deserialization, so it is null after loading until load()
     * rebuilds it.
     */
    private transient Map<String, SortedList<Record>> sortedRecords = RecordGrouper.groupByDate(new ArrayList<Record>());
    private boolean syncing = false;

    private SessionManager() {

    }

    /**
     * load() runs first, so a saved instance is used before a fresh empty one is created.
     */
    public static synchronized SessionManager getInstance() {
        load();

        if (instance == null) {
            instance = new SessionManager();
        }
        Session.getInstance().setSessionListener(instance);
        return instance;
    }

    public static void load() {
        // The file is read only while no instance exists, so once an instance is set, later calls
        // do nothing.
        if (instance == null) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(PHRApplication.getAppContext().openFileInput(fileName));
                Object input = in.readObject();
                if (input != null && input instanceof SessionManager) {
                    instance = (SessionManager) input;
                    instance.sortedRecords = RecordGrouper.groupByDate(instance.records.values()); // Rebuild sorted records
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A saved file that cannot be read is kept aside, so the next save does not write over it.
                PHRApplication.getAppContext().getFileStreamPath(fileName).renameTo(PHRApplication.getAppContext().getFileStreamPath(fileName + ".unread"));
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
            }
        }
    }

    /**
     * Serializes the whole instance and overwrites the file: records, both peripheral lists, the
     * units and the syncing flag. Write failures are only printed, so callers never learn whether
     * the save succeeded.
     */
    public static synchronized void save() {
        if (instance != null) {
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(PHRApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE));
                out.writeObject(instance);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (out != null)
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
            }
        }
    }

    public void addRecord(Record r) {
        synchronized (records) {
            // Records without a peripheral are ignored: they are neither stored nor saved.
            if (r.getPeripheral() != null) {
                // put returns null only for a new activity ID. A record whose ID is already
                // present replaces the map entry but is not added to sortedRecords a second time.
                if (records.put(r.getActivityID(), r) == null) {
                    RecordGrouper.addToGroup(sortedRecords, r);
                }
                // The file is saved even when the record only replaced an existing entry.
                save();
            }
        }
    }

    public void removeRecord(Record r) {
        synchronized (records) {
            records.remove(r.getActivityID());
            // The whole grouping is rebuilt from the remaining records instead of removing a
            // single entry from it.
            sortedRecords = RecordGrouper.groupByDate(records.values());
            save();
        }
    }

    public Unit.Glucose getGlucoseUnit() {
        // A null unit falls back to MGDL on first read, so this getter never returns null. The
        // temperature and weight getters follow the same pattern.
        if (glucoseUnit == null) {
            glucoseUnit = Unit.Glucose.MGDL;
        }
        return glucoseUnit;
    }

    public void setGlucoseUnit(Unit.Glucose glucoseUnit) {
        synchronized (records) {
            // Each unit setter runs under the records lock and saves at once.
            this.glucoseUnit = glucoseUnit;
            save();
        }
    }

    public Unit.Temperature getTemperatureUnit() {
        if (temperatureUnit == null) {
            temperatureUnit = Unit.Temperature.Celsius;
        }
        return temperatureUnit;
    }

    public void setTemperatureUnit(Unit.Temperature temperatureUnit) {
        synchronized (records) {
            this.temperatureUnit = temperatureUnit;
            save();
        }
    }

    public Unit.Weight getWeightUnit() {
        if (weightUnit == null) {
            weightUnit = Unit.Weight.Kilograms;
        }
        return weightUnit;
    }

    public void setWeightUnit(Unit.Weight weightUnit) {
        synchronized (records) {
            this.weightUnit = weightUnit;
            save();
        }
    }

    public void addPeripheral(Peripheral peripheral, boolean primary) {
        if (primary) {
            synchronized (primaryPeripherals) {
                // The peripheral is removed before being inserted at the front, so it appears only
                // once. remove matches by equals. The list stays most-recent-first.
                primaryPeripherals.remove(peripheral);
                primaryPeripherals.add(0, peripheral);

                // Example: with three peripherals stored, adding a new one gives size 4 and end 1,
                // so one entry, the oldest, is removed and 3 remain.
                int end = Math.max(0, primaryPeripherals.size() - 3);
                for (int i = 0; i < end; i++) {
                    primaryPeripherals.remove(primaryPeripherals.size() - 1);
                }
                save();
            }
        } else {
            // No synchronized block guards the secondary list, unlike the primary branch.
            secondaryPeripherals.remove(peripheral);
            secondaryPeripherals.add(0, peripheral);

            int end = Math.max(0, secondaryPeripherals.size() - 3);
            for (int i = 0; i < end; i++) {
                secondaryPeripherals.remove(secondaryPeripherals.size() - 1);
            }
            save();
        }
    }

    /**
     * Returns the live list, so any change the caller makes alters the stored list. The
     * synchronized block covers only the return.
     */
    public List<Peripheral> getPeripherals(boolean primary) {
        if (primary) {
            synchronized (primaryPeripherals) {
                return primaryPeripherals;
            }
        } else {
            synchronized (secondaryPeripherals) {
                return secondaryPeripherals;
            }
        }
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        // The flag is set under the primaryPeripherals lock and persisted with the rest of the
        // object.
        synchronized (primaryPeripherals) {
            this.syncing = syncing;
            save();
        }
    }

    /**
     * Builds a new set from the primary list only. Each peripheral with a BT connection type is
     * cast to BluetoothPeripheral. Secondary peripherals are not included.
     */
    public Set<BluetoothPeripheral> getBluetoothPeripherals() {
        Set<BluetoothPeripheral> blePeripherals = new HashSet<>();
        for (Peripheral peripheral : primaryPeripherals) {
            if (peripheral.getConnectionType() == Peripheral.ConnectionType.BT) {
                blePeripherals.add((BluetoothPeripheral) peripheral);
            }
        }
        return blePeripherals;
    }

    @Override
    public void didSubmitRecord(Record record) {
        // Every submitted record goes through addRecord, so records without a peripheral are
        // dropped.
        addRecord(record);
    }

    @Override
    public void didFailToSubmitRecord(Record record, Error error) {
        // A record with a non-empty record ID is removed from the store and logged as a submit
        // failure. Otherwise only an update failure is logged and the record stays stored.
        if (record.getRecordID() != null && !record.getRecordID().isEmpty()) {
            removeRecord(record);
            Log.e("Belnovel Mobile", "Unable to submit record!");
        } else {
            Log.e("Belnovel Mobile", "Unable to update record!");
        }
    }
}
