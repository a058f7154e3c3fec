/*
 * Collects the device's SIM slots and subscriptions into SimSettings entries, picks the entry for
 * the default data subscription or slot as currentSim, counts entries judged valid and renders
 * them all into simSummary. The constructor fetches a TelephonyManager and calls refresh, which
 * resets counters, counts phones and branches by API level: a single-entry shortcut,
 * collectSimsWithSlots on API 28 and up, collectSims on API 22 to 27, and loadLegacySims for
 * multi-SIM devices below that. Before collecting, loadDefaultSlots fills the default subscription
 * ids and slot indexes that scoreSlot uses to weigh each entry. Each successful path ends in
 * buildSummary, and exceptions inside refresh are logged and leave a fresh SimSettings as
 * currentSim.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SimSettings;
import com.tutelatechnologies.sdk.framework.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressLint("InlinedApi")
public class SimManager {
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public Context context = null;
    /**
     * -32768 marks an unknown count; refresh resets to it before counting, and scoreSlot returns 0
     * while it holds.
     */
    public int phoneCount = -32768;
    public int defaultDataSlot = 0;
    public int defaultVoiceSlot = 0;
    public int defaultSmsSlot = 0;
    /**
     * -1 means no subscription id is known.
     */
    public int defaultDataSubId = -1;
    public int defaultVoiceSubId = -1;
    public int defaultSmsSubId = -1;
    public boolean subscriptionsEnabled = false;
    public boolean supportsSubscriptions = sdkVersion > 21;
    public SimSettings currentSim = new SimSettings();
    public int validSimCount = 0;
    /**
     * Stays null until buildSummary first runs, including when the constructor finds no phone.
     */
    public String simSummary = null;

    public SimManager(Context context) {
        this.context = context;
        TelephonyManager tm;
        try {
            tm = TelephonyProvider.getInstance().getTelephonyManager();
        } catch (NamedExporter ignored) {
            tm = null;
        }
        // With no manager or no phone type, phoneCount is 0, refresh is never called, and
        // simSummary stays null.
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneCount = 0;
        } else {
            refresh(tm);
        }
    }

    /**
     * Builds a score from three flags: 4 for data, 2 for SMS and 1 for voice, so 7 means all
     * three. For example, a slot that is the data and SMS default but not the voice default scores
     * 4 + 2 = 6. A single phone always scores 7.
     */
    public final int scoreSlot(int slot, int subscriptionId, int oldData, int oldVoice, int oldSms, int newData, int newVoice, int newSms) {
        if (phoneCount == -32768) {
            return 0;
        }
        if (phoneCount == 1) {
            return 7;
        }
        // -16384 means no subscription id: score by slot instead
        if (subscriptionId == -16384) {
            int score = 0;
            if (slot == oldData) {
                score = 0 + 4;
            }
            if (slot == oldVoice) {
                score++;
            }
            if (slot == oldSms) {
                return score + 2;
            }
            return score;
        } else {
            int score = 0;
            if (subscriptionId == newData) {
                score = 0 + 4;
            }
            if (subscriptionId == newVoice) {
                score++;
            }
            if (subscriptionId == newSms) {
                return score + 2;
            }
            return score;
        }
    }

    /**
     * API 26 and up calls getSimState(slot) directly. Below that, the value comes back as text
     * through callTelephonyMethod: null becomes 0, and non-numeric text throws
     * NumberFormatException to the caller.
     */
    public final int readSimState(TelephonyManager tm, int slotIndex) {
        int simState;
        if (sdkVersion > 25) {
            simState = tm.getSimState(slotIndex);
        } else {
            String simStateStr = SimSettings.callTelephonyMethod(tm, "getSimState", slotIndex);
            simState = simStateStr != null ? Integer.parseInt(simStateStr) : 0;
        }
        return simState;
    }

    @TargetApi(22)
    public final void collectSims(TelephonyManager tm, List<?> subInfoList) {
        List<SimSettings> simList = new ArrayList<>();
        if (tm != null) {
            // With no usable subscription list, one entry is built per slot index from 0 to
            // phoneCount - 1. Only the data slot carries defaultDataSubId; the others get -1.
            if (!this.subscriptionsEnabled || subInfoList == null || subInfoList.size() == 0) {
                for (int i = 0; i < phoneCount; i++) {
                    int simState = readSimState(tm, i);
                    if (i == defaultDataSlot) {
                        SimSettings simInfo = new SimSettings(this.context, tm, null, i, defaultDataSubId, simState, scoreSlot(i, -16384, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, defaultDataSubId, defaultVoiceSubId, defaultSmsSubId), this.subscriptionsEnabled);
                        this.currentSim = simInfo;
                        simList.add(simInfo);
                        if (this.currentSim.isValid()) {
                            validSimCount++;
                        }
                    } else {
                        SimSettings sim = new SimSettings(this.context, tm, null, i, -1, simState, scoreSlot(i, -16384, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, defaultDataSubId, defaultVoiceSubId, defaultSmsSubId), this.subscriptionsEnabled);
                        simList.add(sim);
                        if (sim.isValid()) {
                            validSimCount++;
                        }
                    }
                }
            } else {
                // Here validity is counted by getMnc() >= 0, not by isValid() as in the slot loop.
                for (SubscriptionInfo subInfo : (List<SubscriptionInfo>) subInfoList) {
                    int slot = subInfo.getSimSlotIndex();
                    int simState = readSimState(tm, slot);
                    if (slot == defaultDataSlot) {
                        SimSettings simInfo = new SimSettings(this.context, tm, subInfo, slot, subInfo.getSubscriptionId(), simState, scoreSlot(slot, -16384, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, defaultDataSubId, defaultVoiceSubId, defaultSmsSubId), this.subscriptionsEnabled);
                        this.currentSim = simInfo;
                        simList.add(simInfo);
                    } else {
                        simList.add(new SimSettings(this.context, tm, subInfo, slot, subInfo.getSubscriptionId(), simState, scoreSlot(slot, -16384, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, defaultDataSubId, defaultVoiceSubId, defaultSmsSubId), this.subscriptionsEnabled));
                    }
                    if (subInfo.getMnc() >= 0) {
                        validSimCount++;
                    }
                }
            }
            // Pads the list with SimSettings(1, -1) so it has at least phoneCount entries.
            while (simList.size() < phoneCount) {
                simList.add(new SimSettings(1, -1));
            }
        } else {
            // Without a manager, each slot gets a default entry and currentSim is reset.
            this.currentSim = new SimSettings();
            for (int i = 0; i < phoneCount; i++) {
                simList.add(new SimSettings());
            }
        }
        buildSummary(simList);
    }

    public void refresh(TelephonyManager tm) {
        try {
            // Only these three fields are reset here; the other default ids and slots keep their
            // old values unless loadDefaultSlots overwrites them.
            this.validSimCount = 0;
            this.phoneCount = -32768;
            this.defaultDataSubId = -1;
            this.subscriptionsEnabled = CommonUtils.hasPhoneStatePermission(this.context);
            if (sdkVersion > 21) {
                if (tm != null) {
                    countPhones(tm);
                }
                // Counts of 0 and 1, and the unknown -32768 left when tm is null or the count
                // failed, all go through the one-entry shortcut. phoneCount keeps its counted
                // value here, while the pre-22 single branch sets it to 1.
                if (this.phoneCount < 2) {
                    SimSettings simInfo = new SimSettings(this.context, this.subscriptionsEnabled);
                    this.currentSim = simInfo;
                    // A non-numeric mnc throws here and ends in the outer catch.
                    if (Integer.parseInt(simInfo.mnc) >= 0) {
                        this.validSimCount = 1;
                    }
                    buildSummary(new ArrayList<>(Arrays.asList(new SimSettings[]{this.currentSim})));
                    return;
                }
                SubscriptionManager subMgr = (SubscriptionManager) this.context.getSystemService("telephony_subscription_service");
                // Runs before collection because the collectors compare entries against these
                // default ids and slots.
                loadDefaultSlots(SubscriptionManager.class, subMgr);
                List<SubscriptionInfo> subInfoList = null;
                if (this.subscriptionsEnabled && subMgr != null) {
                    try {
                        subInfoList = subMgr.getActiveSubscriptionInfoList();
                    } catch (Exception e) {
                        AppLogger.log(LogLevel.INFO.code, "TUSimManager", "GetActiveSubscriptionInfoList threw exception: ", e);
                        // After a failure, subInfoList stays null and subscriptionsEnabled is
                        // false, so the collectors take their path that does not use the list.
                        this.subscriptionsEnabled = false;
                    }
                }
                if (sdkVersion > 27) {
                    collectSimsWithSlots(tm, subInfoList);
                } else {
                    collectSims(tm, subInfoList);
                }
            } else if (PhoneProperties.isMultiSim()) {
                // Legacy multi-SIM devices are assumed to have exactly two slots.
                this.phoneCount = 2;
                loadLegacySims();
            } else {
                SimSettings simInfo = new SimSettings(this.context, this.subscriptionsEnabled);
                this.currentSim = simInfo;
                this.phoneCount = 1;
                if (Integer.parseInt(simInfo.mnc) >= 0) {
                    this.validSimCount = 1;
                }
                buildSummary(new ArrayList<>(Arrays.asList(new SimSettings[]{this.currentSim})));
            }
        } catch (Exception e) {
            // Any parse or platform exception ends here. Counters keep whatever was set before the
            // failure, and simSummary keeps its earlier value if buildSummary was not reached.
            AppLogger.log(LogLevel.ERROR.code, "TUSimManager", "Error trying to refresh SIM information.", e);
            this.currentSim = new SimSettings();
        }
    }

    /**
     * API 30 and up uses getActiveModemCount and API 26 to 29 uses getPhoneCount; older releases
     * call getPhoneCount through reflection and fall back to getSimCount when that gives -1.
     */
    public final void countPhones(TelephonyManager tm) {
        if (sdkVersion > 29) {
            this.phoneCount = tm.getActiveModemCount();
        } else if (sdkVersion > 25) {
            this.phoneCount = tm.getPhoneCount();
        } else {
            this.phoneCount = SimSettings.invokeIntMethod(tm.getClass(), "getPhoneCount", tm);
            if (this.phoneCount == -1) {
                this.phoneCount = SimSettings.invokeIntMethod(tm.getClass(), "getSimCount", tm);
            }
        }
        // A failed lookup becomes the unknown marker, which refresh then treats as fewer than two
        // phones.
        if (this.phoneCount == -1) {
            this.phoneCount = -32768;
        }
    }

    public final void loadDefaultSlots(Class<?> smClass, SubscriptionManager subMgr) {
        // API 24 and up reads the default subscription ids. On API 30 and up the active data
        // subscription is tried first, and the default data id is used when that is negative or
        // Integer.MAX_VALUE.
        if (sdkVersion > 23) {
            if (sdkVersion > 29) {
                this.defaultDataSubId = SubscriptionManager.getActiveDataSubscriptionId();
            }
            if (this.defaultDataSubId < 0 || this.defaultDataSubId == Integer.MAX_VALUE) {
                this.defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            }
            this.defaultVoiceSubId = SubscriptionManager.getDefaultVoiceSubscriptionId();
            this.defaultSmsSubId = SubscriptionManager.getDefaultSmsSubscriptionId();
        }
        // API 28 and up loads no slot indexes here; collectSimsWithSlots finds slots from
        // subscription ids with getSlotIndex.
        if (sdkVersion > 27) {
            return;
        }
        // Without a SubscriptionManager class, or below API 21, only the data slot is read, from a
        // system property; an empty or unparsable value gives -1, and the voice and SMS slots are
        // left unchanged.
        if (smClass == null || sdkVersion < 21) {
            try {
                String dataSlotStr = PhoneProperties.getSystemProperty("persist.sys.dataprefer.simid");
                if (dataSlotStr.equals("")) {
                    this.defaultDataSlot = -1;
                } else {
                    this.defaultDataSlot = Integer.parseInt(dataSlotStr);
                }
            } catch (Exception e) {
                this.defaultDataSlot = -1;
            }
        } else {
            // Reflection path, used by refresh on API 22 to 27 and by loadLegacySims on API 21
            // when the class loads.
            this.defaultDataSlot = SimSettings.invokeIntMethod(smClass, "getDefaultDataPhoneId", subMgr);
            this.defaultVoiceSlot = SimSettings.invokeIntMethod(smClass, "getDefaultVoicePhoneId", subMgr);
            this.defaultSmsSlot = SimSettings.invokeIntMethod(smClass, "getDefaultSmsPhoneId", subMgr);
        }
    }

    /**
     * API 28+ variant. The list is sorted by slotIndex before the summary is built.
     */
    @TargetApi(28)
    public final void collectSimsWithSlots(TelephonyManager tm, List<?> subInfoList) {
        int defaultDataIdx;
        int voiceIdx;
        int smsIdx;
        List<SimSettings> simList = new ArrayList<>();
        if (tm != null) {
            // Without a subscription list, entries come from the default data, voice and SMS
            // subscription ids. Their slots are looked up, and -16384 is passed as the SIM state.
            if (!this.subscriptionsEnabled || subInfoList == null || subInfoList.size() == 0) {
                try {
                    defaultDataIdx = SubscriptionManager.getSlotIndex(this.defaultDataSubId);
                    voiceIdx = SubscriptionManager.getSlotIndex(this.defaultVoiceSubId);
                    smsIdx = SubscriptionManager.getSlotIndex(this.defaultSmsSubId);
                } catch (Exception | NoSuchMethodError e) {
                    // If any slot lookup fails, all three become -16384 (unknown). getSlotIndex
                    // is missing below API 29, so API 28 lands here too.
                    defaultDataIdx = -16384;
                    voiceIdx = -16384;
                    smsIdx = -16384;
                }
                // The data entry is always added and becomes currentSim, even when
                // defaultDataSubId is -1.
                SimSettings simInfo = new SimSettings(this.context, this.subscriptionsEnabled, tm, null, defaultDataIdx, this.defaultDataSubId, -16384, scoreSlot(defaultDataIdx, this.defaultDataSubId, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, this.defaultDataSubId, this.defaultVoiceSubId, this.defaultSmsSubId));
                this.currentSim = simInfo;
                simList.add(simInfo);
                if (this.currentSim.isValid()) {
                    validSimCount++;
                }
                SimSettings voiceSim = null;
                // A voice entry is built only when a voice id is set and differs from the data id.
                if (!(this.defaultVoiceSubId == -1 || this.defaultDataSubId == this.defaultVoiceSubId)) {
                    voiceSim = new SimSettings(this.context, this.subscriptionsEnabled, tm, null, voiceIdx, this.defaultVoiceSubId, -16384, scoreSlot(voiceIdx, this.defaultVoiceSubId, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, this.defaultDataSubId, this.defaultVoiceSubId, this.defaultSmsSubId));
                }
                SimSettings smsSim = null;
                // An SMS entry is built only when its id is set and matches neither the data id
                // nor the voice id.
                if (!(this.defaultSmsSubId == -1 || this.defaultDataSubId == this.defaultSmsSubId || this.defaultVoiceSubId == this.defaultSmsSubId)) {
                    smsSim = new SimSettings(this.context, this.subscriptionsEnabled, tm, null, smsIdx, this.defaultSmsSubId, -16384, scoreSlot(smsIdx, this.defaultSmsSubId, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, this.defaultDataSubId, this.defaultVoiceSubId, this.defaultSmsSubId));
                }
                int replacementSlot = 0;
                // For two phones, one second entry is chosen. A voice or SMS entry for which
                // currentSim.isSameSim(...) is false comes first, then one where isValid() holds,
                // then the voice entry, and finally a placeholder.
                if (phoneCount == 2) {
                    SimSettings otherSim;
                    if (voiceSim != null && !this.currentSim.isSameSim(voiceSim)) {
                        otherSim = voiceSim;
                    } else if (smsSim != null && !this.currentSim.isSameSim(smsSim)) {
                        otherSim = smsSim;
                    } else if (voiceSim != null && voiceSim.isValid()) {
                        otherSim = voiceSim;
                    } else if (smsSim != null && smsSim.isValid()) {
                        otherSim = smsSim;
                    } else if (voiceSim != null) {
                        otherSim = voiceSim;
                    } else {
                        otherSim = new SimSettings(0, -1);
                    }
                    simList.add(otherSim);
                    // State 5 is TelephonyManager.SIM_STATE_READY.
                    int[] simStates = PhoneProperties.getSimStates(true);
                    // Both SIMs ready: rebuild the second entry from the operator codes when it does not match them
                    if (simStates[0] == 5 && simStates[1] == 5) {
                        String mccA = "-32768";
                        String mncA = "-32768";
                        String[] ops = PhoneProperties.getSimOperatorCodes(true, simStates);
                        // ops holds slot 0's codes in [0] and [1] and slot 1's in [2] and [3].
                        // When currentSim matches one slot, the second entry is rebuilt from the
                        // other slot's codes if its mnc differs. replacementSlot stays 0 when
                        // currentSim matches slot 1, and -1 means keep the entry.
                        if (this.currentSim.mcc.equals(ops[0]) && this.currentSim.mnc.equals(ops[1])) {
                            // For example, if currentSim has slot 0's codes and the second entry's
                            // mnc is not ops[3], that entry is replaced by one built from ops[2]
                            // and ops[3] with slot index 1.
                            if (!simList.get(1).mnc.equals(ops[3])) {
                                mccA = ops[2];
                                mncA = ops[3];
                                replacementSlot = 1;
                            } else {
                                replacementSlot = -1;
                            }
                        } else if (this.currentSim.mcc.equals(ops[2]) && this.currentSim.mnc.equals(ops[3]) && !simList.get(1).mnc.equals(ops[1])) {
                            mccA = ops[0];
                            mncA = ops[1];
                        } else {
                            replacementSlot = -1;
                        }
                        if (replacementSlot != -1) {
                            // remove(int) drops the entry at index 1, the second entry, and the
                            // new one is added at the end.
                            simList.remove(1);
                            // The rebuilt entry has a state of 5 and a score of 0, with
                            // replacementSlot as its slot index, so after the sort it lands in the
                            // slot it describes.
                            simList.add(new SimSettings("-32768", mccA, mncA, replacementSlot, 5, 0));
                        }
                    }
                    // Counts the entry that now sits at index 1, whether it was kept or rebuilt.
                    if (simList.get(1).isValid()) {
                        validSimCount++;
                    }
                } else {
                    // With any count other than two, the voice and SMS entries each take a
                    // position, or a SimSettings(0, -1) placeholder, so indexes 1 and 2 always
                    // exist when checked.
                    if (voiceSim != null) {
                        simList.add(voiceSim);
                    } else {
                        simList.add(new SimSettings(0, -1));
                    }
                    if (smsSim != null) {
                        simList.add(smsSim);
                    } else {
                        simList.add(new SimSettings(0, -1));
                    }
                    if (simList.get(1).isValid()) {
                        validSimCount++;
                    }
                    if (simList.get(2).isValid()) {
                        validSimCount++;
                    }
                }
            } else {
                // The data entry of an earlier refresh may now be in another slot.
                this.currentSim = new SimSettings();
                // The entry for defaultDataSubId becomes currentSim. Any other subscription is
                // added only when its slot differs from currentSim's slotIndex at that moment, so
                // before the data entry is met, the comparison is against the slotIndex of the
                // fresh SimSettings.
                for (SubscriptionInfo subInfo : (List<SubscriptionInfo>) subInfoList) {
                    int subId = subInfo.getSubscriptionId();
                    int slot = subInfo.getSimSlotIndex();
                    if (subId == this.defaultDataSubId) {
                        SimSettings simInfo = new SimSettings(this.context, this.subscriptionsEnabled, tm, subInfo, slot, subId, tm.getSimState(slot), scoreSlot(slot, subId, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, defaultDataSubId, defaultVoiceSubId, defaultSmsSubId));
                        this.currentSim = simInfo;
                        simList.add(simInfo);
                        // As in collectSims, list entries are counted as valid by getMnc() >= 0.
                        if (subInfo.getMnc() >= 0) {
                            validSimCount++;
                        }
                    } else if (this.currentSim.slotIndex != slot) {
                        simList.add(new SimSettings(this.context, this.subscriptionsEnabled, tm, subInfo, slot, subId, tm.getSimState(slot), scoreSlot(slot, subId, defaultDataSlot, defaultVoiceSlot, defaultSmsSlot, defaultDataSubId, defaultVoiceSubId, defaultSmsSubId)));
                        if (subInfo.getMnc() >= 0) {
                            validSimCount++;
                        }
                    }
                }
            }
            // Pads the list to at least phoneCount entries, as collectSims does.
            while (simList.size() < phoneCount) {
                simList.add(new SimSettings(1, -1));
            }
        } else {
            this.currentSim = new SimSettings();
            for (int i = 0; i < phoneCount; i++) {
                simList.add(new SimSettings());
            }
        }
        // Orders the entries by slotIndex, ascending.
        Collections.sort(simList, new Comparator<SimSettings>() {
            @Override
            public int compare(SimSettings o1, SimSettings o2) {
                return o1.slotIndex - o2.slotIndex;
            }
        });
        buildSummary(simList);
    }

    /**
     * Each entry's fields are joined in a fixed order: provider, mcc, mnc, subscription id, state,
     * score, country ISO, carrier id, carrier name, display name and data roaming. The joined
     * pieces are appended back to back between one outer pair of brackets, and an empty list gives
     * "[]".
     */
    public final void buildSummary(List<SimSettings> simList) {
        StringBuilder sb = new StringBuilder("[");
        for (SimSettings sim : simList) {
            // Commas in the carrier and display names are replaced so those two fields contain none.
            sb.append(CommonUtils.joinArray(new Object[]{sim.getSimProvider(), sim.mcc, sim.mnc, Integer.valueOf(sim.subscriptionId), Integer.valueOf(sim.simState), Integer.valueOf(sim.score), sim.countryIso, Integer.valueOf(sim.carrierId), sim.carrierName.replaceAll(",", "_"), sim.displayName.replaceAll(",", "_"), Integer.valueOf(sim.dataRoaming)}));
        }
        sb.append("]");
        // Puts a comma wherever "]" is directly followed by "[". Pieces "[a]" and "[b]" become
        // "[[a],[b]]".
        this.simSummary = sb.toString().replaceAll("]\\[", "],[");
    }

    /**
     * Path for multi-SIM devices below API 22. The three default slots start at -1, validSimCount
     * is set to 2, and two entries are built from the operator codes and name properties: ops[0]
     * and ops[1] for slot 0, ops[2] and ops[3] for slot 1.
     */
    public final void loadLegacySims() {
        this.defaultVoiceSlot = -1;
        this.defaultSmsSlot = -1;
        this.defaultDataSlot = -1;
        this.validSimCount = 2;
        boolean isMulti = PhoneProperties.isSimStateUnavailable();
        int[] simStates = PhoneProperties.getSimStates(isMulti);
        Class<?> subClass = null;
        // The class is loaded only on API 21; otherwise a null class sends loadDefaultSlots to its
        // system-property path.
        if (sdkVersion == 21) {
            try {
                subClass = Class.forName("android.telephony.SubscriptionManager");
            } catch (Exception e) {
                subClass = null;
            }
        }
        loadDefaultSlots(subClass, null);
        String[] ops = PhoneProperties.getSimOperatorCodes(isMulti, simStates);
        String operAlpha = "-32768";
        String operAlpha1 = "-32768";
        try {
            String alpha = PhoneProperties.getSystemProperty("gsm.sim.operator.alpha");
            if (isMulti) {
                if (alpha.contains(",")) {
                    // Java's split drops trailing empty strings. So "A,B" gives A and B, and "A,"
                    // gives a single piece, handled by the branch that cuts the last character to
                    // leave "A". ",B" gives an empty first name, which is replaced just below.
                    String[] operAlphas = alpha.split(",");
                    if (operAlphas.length == 2) {
                        operAlpha = operAlphas[0];
                        operAlpha1 = operAlphas[1];
                    } else if (operAlphas.length == 1) {
                        // drop the trailing separator
                        operAlpha = alpha.substring(0, alpha.length() - 1);
                    }
                } else if (simStates[0] != 1 && simStates[1] == 1) {
                    // only the first slot holds a SIM
                    operAlpha = alpha;
                } else if (simStates[0] == 1 && simStates[1] != 1) {
                    // only the second slot holds a SIM
                    operAlpha1 = alpha;
                }
            } else {
                operAlpha = alpha;
                // Outside multi mode, the second slot's name comes from the same property key with
                // "2" appended.
                operAlpha1 = PhoneProperties.getSystemProperty("gsm.sim.operator.alpha" + String.valueOf(2));
            }
            // Empty names become the "-32768" marker used for unknown values.
            if (operAlpha.equals("")) {
                operAlpha = "-32768";
            }
            if (operAlpha1.equals("")) {
                operAlpha1 = "-32768";
            }
        } catch (Exception e) {
            AppLogger.log(LogLevel.INFO.code, "TUPhoneProperty", "Exception in get properties #2", e);
        }
        String[] operAlphaArray = new String[]{operAlpha, operAlpha1};
        List<SimSettings> simList = new ArrayList<>();
        // Both slots are scored by slot against the default slots; the -1 subscription ids are
        // ignored on that path.
        simList.add(new SimSettings(operAlphaArray[0], ops[0], ops[1], 0, simStates[0], scoreSlot(0, -16384, this.defaultDataSlot, this.defaultVoiceSlot, this.defaultSmsSlot, -1, -1, -1)));
        simList.add(new SimSettings(operAlphaArray[1], ops[2], ops[3], 1, simStates[1], scoreSlot(1, -16384, this.defaultDataSlot, this.defaultVoiceSlot, this.defaultSmsSlot, -1, -1, -1)));
        if (this.validSimCount == 0 && this.defaultDataSlot == Integer.MAX_VALUE) {
            this.defaultDataSlot = 0;
        }
        // currentSim becomes the entry whose slot equals defaultDataSlot. When none matches, such
        // as with -1, currentSim keeps its earlier value.
        Iterator<SimSettings> itr = simList.iterator();
        while (itr.hasNext()) {
            SimSettings sim = itr.next();
            if (sim.slotIndex == this.defaultDataSlot) {
                this.currentSim = sim;
            }
        }
        buildSummary(simList);
    }
}
