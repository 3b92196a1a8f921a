/*
 * Holds raw OCR output (string values in results, with a unit code per value in units) and
 * converts it. toString joins the non-blank values with '#'. toRecord creates a Record for the
 * peripheral. For each value it parses a BigDecimal and writes it by reflection to the field named
 * at the same index of the peripheral's record map. It then applies the unit code for weight
 * scales, glucose meters and thermometers.
 */
package com.belnovel.mobile.ocr;

import com.belnovel.util.DebugLog;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.lang.reflect.Field;
import java.math.BigDecimal;

/**
 * This class performs conversions between data from OCR engines and
 * the Belnovel Record SDK
 *
 */
public class VitalSnapResult {

    /**
     * Index i lines up with units[i] and with the record map entry i.
     */
    public String[] results;
    int status;
    /**
     * -1 means no unit; any other value is read as a position in the matching Unit enum.
     */
    int[] units;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Blank entries are skipped, e.g. {"120", " ", "80"} yields "120#80".
        for(String s : results) {
            if(s.trim().length()>0){
                builder.append(s);
                builder.append('#');
            }
        }
        if(builder.length()>0){
            builder.deleteCharAt(builder.length()-1);
        }
        return builder.toString();
    }

    Record toRecord(OCRPeripheral type) {
        DebugLog logger = new DebugLog(true);
        Record result = Record.newRecordFromPeripheral(type);
        String[] map = type.getRecordMap();
        // Advances for each value, including ones that fail to parse, so values, units and map
        // names stay aligned.
        int recordCounter = 0;
        for(String num : results) {
            try {
                BigDecimal item = new BigDecimal(num);
                // getDeclaredField only looks at the record class itself; a missing field, or a
                // map shorter than results, falls into the general catch and makes the method
                // return null.
                Field f = result.getRecordType().getRecordClass().getDeclaredField(map[recordCounter]);
                f.setAccessible(true);
                f.set(result, item);
                if (units[recordCounter] != -1) {
                    int suppliedUnit;
                    switch (type.getType()) {
                        case WeightScale: {
                            // set units
                            suppliedUnit = units[recordCounter];
                            // Codes at or beyond the enum's size are logged and the value keeps no
                            // unit; e.g. code 1 selects the second Unit.Weight constant.
                            if (suppliedUnit >= Unit.Weight.values().length) {
                                logger.log("Unknown weight unit: " + suppliedUnit);
                                break;
                            }
                            Unit.Weight unitSU = Unit.Weight.values()[suppliedUnit];
                            ((Weight) result).setWeightWithUnit(((Weight) result).getWeight(), unitSU);
                            break;
                        }
                        case GlucoseMeter: {
                            suppliedUnit = units[recordCounter];
                            // set units
                            if (suppliedUnit >= Unit.Glucose.values().length) {
                                logger.log("Unknown glucose unit: " + suppliedUnit);
                                break;
                            }
                            Unit.Glucose unitSU = Unit.Glucose.values()[suppliedUnit];
                            logger.log("Found unit: " + unitSU.name());
                            ((Diabetes) result).setBloodGlucoseWithUnit(((Diabetes) result).getBloodGlucose(), unitSU);
                            break;
                        }
                        case Thermometer: {
                            suppliedUnit = units[recordCounter];
                            // set units
                            if (suppliedUnit >= Unit.Temperature.values().length) {
                                logger.log("Unknown temperature unit: " + suppliedUnit);
                                break;
                            }
                            Unit.Temperature unitSU = Unit.Temperature.values()[suppliedUnit];
                            ((Biometrics) result).setTemperatureWithUnit(((Biometrics) result).getTemperature(), unitSU);
                            break;
                        }
                        // Other peripheral types keep the parsed value without any unit.
                        default:
                            logger.log("Unable to convert units for peripheral type: " + type.getPeripheralType());
                            break;
                    }
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric value leaves its field unset, and the loop moves on.
                logger.log("Could not format result " + num);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure other than parsing discards the whole record, so callers must handle
                // null.
                return null;
            }
            recordCounter++;
        }
        return result;
    }
}
