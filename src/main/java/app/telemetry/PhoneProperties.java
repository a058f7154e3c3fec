package app.telemetry;

import android.os.Build;

import com.tutelatechnologies.sdk.framework.SimSettings;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * utility class that reads phone and SIM properties from the Android system properties
 */
public final class PhoneProperties {
    public static int singleSimState = -1;
    public static int multiSimState = -1;

    /**
     * Get the operatorCodes of a specified index from a property.
     * Returns "2*[-32768]" in case of errors or when the MCC matches the chip but the MNC does not.
     *
     * @param forceSingleSim if true, the property holds the values of all sim slots separated by commas,
     *                       otherwise, the second sim slot has its own property.
     **/
    public static String[] getOperatorCodes(SimSettings chip, boolean forceSingleSim) {
        String opCodeStr = "-32768";
        String[] operatorCodes = {opCodeStr, opCodeStr};
        if (chip.slotIndex < 0) {
            return operatorCodes;
        }
        try {
            String data = getSystemProperty("gsm.operator.numeric");
            if (forceSingleSim) {
                if (data.contains(",")) {
                    String[] operators = data.split(",");
                    // Java's split drops trailing empty fields, so "310260," has length 1 and slot
                    // 1 gets an empty string here rather than an index error.
                    if (operators.length >= chip.slotIndex + 1) {
                        data = operators[chip.slotIndex];
                    } else {
                        data = "";
                    }
                }
            } else {
                // Without a combined value, slot 0 reads the base key and every other slot reads
                // the key with "2" appended.
                if (chip.slotIndex != 0) {
                    data = getSystemProperty("gsm.operator.numeric" + String.valueOf(2));
                }
            }
            if (data != null) {
                if (data.length() >= 4) {
                    if (!data.equals("null")) {
                        String mcc = data.substring(0, 3);
                        String mnc = data.substring(3);
                        // The defaults are kept only when the MCC equals the chip's but the MNC
                        // differs; a different MCC, or a full match, is copied out.
                        if (!mcc.equals(chip.mcc)
                                || mcc.equals(chip.mcc) && mnc.equals(chip.mnc)) {
                            operatorCodes[0] = mcc;
                            operatorCodes[1] = mnc;
                        }
                    }
                }
            }
        } catch (Exception exp) {
            AppLogger.log(LogLevel.INFO.code, "TUPhoneProperty", "Exception in get properties #5", exp);
        }
        return operatorCodes;
    }

    /**
     * Gets the SIM operator codes of both sim slots from the system properties
     */
    public static String[] getSimOperatorCodes(boolean forceSingleSim, int[] simStates) {
        // Get operatorCodes considering both sim slots
        String opCodeStr = "-32768";
        String mccMncSim = opCodeStr;
        String mccSim = opCodeStr;
        String mccMncSim2 = opCodeStr;
        String mccSim2 = opCodeStr;
        try {
            String data = getSystemProperty("gsm.sim.operator.numeric");
            String data2;

            if (forceSingleSim) {
                if (!data.contains(",")) {
                    // a single value belongs to the only slot whose SIM is not absent
                    String singleData = simStates[0] != 1 && simStates[1] == 1 ? data : null;
                    // Slot 0 absent and slot 1 present: the value belongs to the second slot.
                    if (simStates[0] == 1 && simStates[1] != 1) {
                        data2 = data;
                        data = null;
                    } else {
                        data = singleData;
                        data2 = null;
                    }
                } else {
                    String[] operators = data.split(",");
                    // Any count other than two leaves both slots at the defaults.
                    if (operators.length == 2) {
                        data = operators[0];
                        data2 = operators[1];
                    } else {
                        data = null;
                        data2 = null;
                    }
                }
            } else {
                data2 = getSystemProperty("gsm.sim.operator.numeric" + String.valueOf(2));
            }

            // Only values of 4 to 6 characters are split. The first three go to the first field
            // and the rest to the second.
            if (data != null && data.length() > 3 && data.length() < 7 && !data.contains(",")) {
                mccMncSim = data.substring(0, 3);
                mccSim = data.substring(3);
            }

            if (data2 != null && data2.length() > 3 && data2.length() < 7 && !data2.contains(",")) {
                mccMncSim2 = data2.substring(0, 3);
                mccSim2 = data2.substring(3);
            }
        } catch (Exception exp) {
            AppLogger.log(LogLevel.INFO.code, "TUPhoneProperty", "Exception in get properties #1", exp);
        }

        // Order is slot 1 pair, then slot 2 pair. simStates must hold at least two entries; a
        // shorter array throws here and the defaults come back.
        return new String[]{mccMncSim, mccSim, mccMncSim2, mccSim2};
    }

    /**
     * Gets the SIM states of both sim slots from the system properties
     */
    public static int[] getSimStates(boolean forceSingleSim) {
        int simState = 0;
        int simState2 = 0;
        try {
            String data = getSystemProperty("gsm.sim.state");
            if (forceSingleSim) {
                String[] states = data.split(",");
                // Any count other than exactly two leaves both states at 0.
                if (states.length == 2) {
                    simState = parseSimState(states[0]);
                    simState2 = parseSimState(states[1]);
                }
            } else {
                simState = parseSimState(data);
                simState2 = parseSimState(getSystemProperty("gsm.sim.state" + String.valueOf(2)));
            }
        } catch (Exception exp) {
            // A failure leaves both states at 0, so callers always get two entries.
            AppLogger.log(LogLevel.ERROR.code, "TUPhoneProperty", "Error trying to getSimState.", exp);
        }

        return new int[]{simState, simState2};
    }

    /**
     * Get the value for the given key uses reflection and throws exceptions
     *
     * @param key to get the value for
     * @return value, or an empty string if there is none
     **/
    public static String getSystemProperty(String key) throws ClassNotFoundException,
                                                              IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Never returns null: a null result becomes the empty string. Lookup and invoke failures
        // propagate, and every caller in this class catches them.
        String value = "";
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method get = c.getMethod("get", String.class);
        Object[] args = new Object[1];
        args[0] = key;
        if (get != null) {
            // get is static, so the receiver passed to invoke is not used.
            Object propertyObject = get.invoke(c, args);
            if (propertyObject != null) {
                value = propertyObject.toString();
            }
        }
        return value;
    }

    /**
     * Matching uses contains on the upper-cased value, so the first name found in this order wins;
     * NOT_READY is tested before READY, which it contains. Empty or unrecognized values give 0.
     */
    public static int parseSimState(String state) {
        int simState = 0;
        if (state.toUpperCase().contains("ABSENT")) {
            simState = 1;
        } else if (state.toUpperCase().contains("PIN_REQUIRED")) {
            simState = 2;
        } else if (state.toUpperCase().contains("PUK_REQUIRED")) {
            simState = 3;
        } else if (state.toUpperCase().contains("NETWORK_LOCKED")) {
            simState = 4;
        } else if (state.toUpperCase().contains("NOT_READY")) {
            simState = 6;
        } else if (state.toUpperCase().contains("READY")) {
            simState = 5;
        } else if (state.toUpperCase().contains("LOADED")) {
            simState = 5;
        }
        return simState;
    }

    /**
     * Convert string value of network type to the corresponding network type code
     *
     * @param networkType network type name
     * @return network type code
     */
    public static int mapNetworkType(String networkType) {
        // Names are matched case-insensitively. Unknown names give 0, and several aliases share a
        // code, for example CDMA-IS95A and CDMA-IS95B both give 4.
        int networkTy = 0;

        String type = networkType.toUpperCase();

        switch (type) {
            case "GPRS":
                networkTy = 1;
                break;
            case "EDGE":
                networkTy = 2;
                break;
            case "UMTS":
                networkTy = 3;
                break;
            case "CDMA":
                networkTy = 4;
                break;
            case "EVDO-REV.0":
                networkTy = 5;
                break;
            case "EVDO-REV.A":
                networkTy = 6;
                break;
            case "EVDO-REV.B":
                networkTy = 12;
                break;
            case "XRTT":
                networkTy = 7;
                break;
            case "IDEN":
                networkTy = 11;
                break;
            case "EHRPD":
                networkTy = 14;
                break;
            case "HSPA":
                networkTy = 10;
                break;
            case "HSDPA":
                networkTy = 8;
                break;
            case "HSUPA":
                networkTy = 9;
                break;
            case "HSPAP":
                networkTy = 15;
                break;
            case "LTE":
                networkTy = 13;
                break;
            case "CDMA-IS95A":
                networkTy = 4;
                break;
            case "CDMA-IS95B":
                networkTy = 4;
                break;
            case "EVDO_0":
                networkTy = 5;
                break;
            case "EVDO_A":
                networkTy = 6;
                break;
            case "EVDO_B":
                networkTy = 12;
                break;
            case "1XRTT":
                networkTy = 7;
                break;

            default:
                break;
        }


        // Below API 25 these names fall through to 0.
        if (android.os.Build.VERSION.SDK_INT >= 25) {
            switch (type) {
                case "LTE_CA":
                    networkTy = 19;
                    break;
                case "GSM":
                    networkTy = 16;
                    break;
                case "IWLAN":
                    networkTy = 18;
                    break;
                case "TD_SCDMA":
                    networkTy = 17;
                    break;

                case "NR_SA":
                case "NR":
                    networkTy = 20;
                    break;
                default:
                    break;
            }
        }

        return networkTy;
    }

    /**
     * Get Network Type code of a sim slot
     *
     * @param simSlot index of the sim slot, must be 0 or 1 to get this information
     * @param passSimSlotExtra if true, the property holds the values of both sim slots separated by commas
     * @return network type code
     */
    public static int getNetworkType(int simSlot, boolean passSimSlotExtra) {
        // Only the part before a colon is mapped. For example, "LTE:x" maps as "LTE".
        int networkType = 0;

        if (simSlot < 0) {
            return networkType;
        }

        try {
            String networkTypeStr = getSystemProperty("gsm.network.type");
            if (passSimSlotExtra) {
                if (networkTypeStr.contains(",")) {
                    String[] networkTypeChild = networkTypeStr.split(",");
                    // simSlot indexes the pair directly. A slot above 1 throws, is caught, and
                    // returns 0. A value with no comma also gives 0.
                    if (networkTypeChild.length == 2) {
                        if (networkTypeChild[simSlot].contains(":")) {
                            String[] netWorks = networkTypeChild[simSlot].split(":");
                            networkType = mapNetworkType(netWorks[0]);
                        } else {
                            networkType = mapNetworkType(networkTypeChild[simSlot]);
                        }
                    }
                }
            } else {
                if (simSlot != 0) {
                    networkTypeStr = getSystemProperty("gsm.network.type" + String.valueOf(2));
                }

                if (networkTypeStr.contains(":")) {
                    String[] networkTypes = networkTypeStr.split(":");
                    networkType = mapNetworkType(networkTypes[0]);
                } else {
                    networkType = mapNetworkType(networkTypeStr);
                }
            }
        } catch (Exception exp) {
            AppLogger.log(LogLevel.INFO.code, "TUPhoneProperty", "Exception in get properties #4", exp);
        }

        return networkType;
    }

    /**
     * Verify if this is a multi-sim enabled phone; the result is cached
     */
    public static boolean isMultiSim() {
        // Cache states: -1 unknown, 0 single, 1 multi. Any one matching property is enough, and
        // later properties are not read once one matches.
        if (multiSimState == 0) {
            return false;
        } else if (multiSimState == 1) {
            return true;
        }
        try {
            if (getSystemProperty("ro.multisim.simslotcount").equals("2")
                    || (getSystemProperty("ro.telephony.sim.count").equals("2"))
                    || (!getSystemProperty("persist.radio.multisim.config").equals(""))
                    || (getSystemProperty("persist.gemini.sim_num").equals("2"))
                    || (getSystemProperty("gsm.sim.state").contains(","))
                    || (getSystemProperty("ro.hw.dualsim").equals("true"))
                    || (!getSystemProperty("gsm.current.phone-type2").equals(""))) {
                multiSimState = 1;
                return true;
            }

            multiSimState = 0;
            return false;
        } catch (Exception exp) {
            // A failure leaves multiSimState at -1, so the next call retries.
            AppLogger.log(LogLevel.ERROR.code, "TUPhoneProperty", "Error trying to define pre API22 multi SIM phone.", exp);
        }
        return false;
    }

    /**
     * Returns true if the gsm.sim.state property holds comma-separated values
     * or cannot be read; the result is cached
     */
    public static boolean isSimStateUnavailable() {
        // Cache states: -1 unknown, 0 comma-separated, 1 single value.
        if (singleSimState == 0) {
            return true;
        } else if (singleSimState == 1) {
            return false;
        }

        try {
            String simState = getSystemProperty("gsm.sim.state");

            if (simState.contains(",")) {
                singleSimState = 0;
                return true;
            } else {
                singleSimState = 1;
                return false;
            }

        } catch (Exception exp) {
            // A read failure is reported as unavailable but not cached, so the next call reads
            // again.
            return true;
        }
    }

}
