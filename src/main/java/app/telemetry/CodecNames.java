/*
 * Turns a numeric codec type together with a profile or level value into a readable constant name
 * for telemetry output. Both lookups work the same way: an outer switch on codecType selects a
 * branch for a type from 1 to 8, and an inner switch compares the value for exact equality with
 * the listed cases. Each method leaves its local name null when nothing matches and then replaces
 * that null with a shared sentinel string. The two methods are static, share no mutable state and
 * need no call order. A codecType outside 1 to 8, or any value a branch does not list, gives the
 * sentinel rather than null or an exception.
 */
package app.telemetry;


/**
 * Holds only static members and is final, so it cannot be subclassed. It is used through its two
 * lookup methods and its two sentinel fields.
 */
public final class CodecNames
{
    /**
     * getProfileName returns this when no name matched, so its result is never null. Callers can
     * recognise an unmatched profile by comparing against this field.
     */
    public static final String UNKNOWN_PROFILE;
    /**
     * getLevelName returns this when no name matched. It holds the same text as UNKNOWN_PROFILE,
     * so the two sentinels cannot be told apart by value alone; only the method that produced a
     * result tells which one it is.
     */
    public static final String UNKNOWN_LEVEL;

    /**
     * Assigns both blank static finals exactly once when the class loads, which the language
     * requires before either field can be read.
     */
    static
    {
        UNKNOWN_PROFILE = "-32768";
        UNKNOWN_LEVEL = "-32768";
    }

    /**
     * Looks up a profile name by exact value within the branch for codecType. For example,
     * getProfileName(1, 0x08) gives "AVCProfileHigh". getProfileName(1, 0x03) gives
     * UNKNOWN_PROFILE, because 0x03 is matched as a whole number and not bit by bit, so a value
     * that combines two profile bits finds no case.
     */
    public static String getProfileName(int codecType, int profile)
    {
        // Null means no match so far. A matching case replaces it, and the one check before
        // returning turns a remaining null into the sentinel.
        String name = null;

        // The branches appear in the order 3, 2, 1, 4, 6, 5, 7, 8, but a switch selects by value,
        // so this order has no effect on the result.
        switch (codecType)
        {
            // Type 3 lists sixteen single-bit values from 0x01 to 0x8000. Any other value,
            // including 0 or a sum of two bits, leaves name null.
            case 3:
                switch (profile)
                {
                    case 0x01:
                        name = "MPEG4ProfileSimple";
                        break;
                    case 0x02:
                        name = "MPEG4ProfileSimpleScalable";
                        break;
                    case 0x04:
                        name = "MPEG4ProfileCore";
                        break;
                    case 0x08:
                        name = "MPEG4ProfileMain";
                        break;
                    case 0x10:
                        name = "MPEG4ProfileNbit";
                        break;
                    case 0x20:
                        name = "MPEG4ProfileScalableTexture";
                        break;
                    case 0x40:
                        name = "MPEG4ProfileSimpleFace";
                        break;


                    case 0x80:
                        name = "MPEG4ProfileSimpleFBA";
                        break;
                    case 0x100:
                        name = "MPEG4ProfileBasicAnimated";
                        break;
                    case 0x200:
                        name = "MPEG4ProfileHybrid";
                        break;
                    case 0x400:
                        name = "MPEG4ProfileAdvancedRealTime";
                        break;
                    case 0x800:
                        name = "MPEG4ProfileCoreScalable";
                        break;
                    case 0x1000:
                        name = "MPEG4ProfileAdvancedCoding";
                        break;
                    case 0x2000:
                        name = "MPEG4ProfileAdvancedCore";
                        break;
                    case 0x4000:
                        name = "MPEG4ProfileAdvancedScalable";
                        break;
                    case 0x8000:
                        name = "MPEG4ProfileAdvancedSimple";
                        break;
                }
                // Without this break, control would fall into the type 2 branch and the branches
                // after it. A later branch that lists the same number would then overwrite name:
                // type 3 with 0x01 would end up with the name from the last branch reached that
                // lists 0x01.
                break;
            // Type 2 lists nine single-bit values from 0x01 to 0x100.
            case 2:
                switch (profile)
                {
                    case 0x01:
                        name = "H263ProfileBaseline";
                        break;
                    case 0x02:
                        name = "H263ProfileH320Coding";
                        break;
                    case 0x04:
                        name = "H263ProfileBackwardCompatible";
                        break;
                    case 0x08:
                        name = "H263ProfileISWV2";
                        break;
                    case 0x10:
                        name = "H263ProfileISWV3";
                        break;
                    case 0x20:
                       name = "H263ProfileHighCompression";
                        break;

                    case 0x40:
                         name = "H263ProfileInternet";
                        break;
                    case 0x80:
                         name = "H263ProfileInterlace";

                        break;
                    case 0x100:
                        name = "H263ProfileHighLatency";

                        break;

                }
                break;
            // Type 1 lists seven consecutive low bits from 0x01 to 0x40, then two higher bits,
            // 0x10000 and 0x80000. Values in the gaps, such as 0x80 or 0x20000, return the
            // sentinel.
            case 1:
                switch (profile)
                {
                    case 0x01:
                        name = "AVCProfileBaseline";
                        break;
                    case 0x02:
                        name = "AVCProfileMain";
                        break;
                    case 0x04:
                        name = "AVCProfileExtended";
                        break;
                    case 0x08:
                         name = "AVCProfileHigh";
                        break;
                    case 0x10:
                        name = "AVCProfileHigh10";
                        break;
                    case 0x20:
                        name = "AVCProfileHigh422";
                        break;
                    case 0x40:
                        name = "AVCProfileHigh444";
                        break;
                    case 0x10000:
                        name = "AVCProfileConstrainedBaseline";
                        break;
                    case 0x80000:
                         name = "AVCProfileConstrainedHigh";
                        break;
                }
                break;
            // Type 4 has a single profile, value 1, written in decimal here. Every other value, 0
            // included, returns the sentinel.
            case 4:
                switch (profile)
                {
                    case 1:
                         name = "VP8ProfileMain";
                        break;
                }
                break;
            // Type 6 uses sequential integers 0 to 5 rather than bit flags, so 0 is a valid
            // profile in this branch only. getProfileName(6, 0) gives "MPEG2ProfileSimple", while
            // getProfileName(3, 0) gives UNKNOWN_PROFILE.
            case 6:
                switch (profile)
                {
                    case 0:
                         name = "MPEG2ProfileSimple";
                        break;
                    case 1:
                         name = "MPEG2ProfileMain";
                        break;
                    case 2:
                        name = "MPEG2Profile422";
                        break;
                    case 3:
                        name = "MPEG2ProfileSNR";
                        break;
                    case 4:
                         name = "MPEG2ProfileSpatial";
                        break;
                    case 5:
                         name = "MPEG2ProfileHigh";
                        break;
                }
                break;
            // Type 5 lists four low bits, 0x01 to 0x08, and two higher bits, 0x1000 and 0x2000. A
            // value such as 0x10 falls between them and returns the sentinel.
            case 5:
                switch (profile)
                {
                    case 0x01:
                         name = "VP9Profile0";
                        break;
                    case 0x02:
                         name = "VP9Profile1";
                        break;
                    case 0x04:
                         name = "VP9Profile2";
                        break;
                    case 0x08:
                         name = "VP9Profile3";
                        break;
                    case 0x1000:
                         name = "VP9Profile2HDR";
                        break;
                    case 0x2000:
                         name = "VP9Profile3HDR";
                        break;
                }
                break;
            // Type 7 lists three low bits, 0x01 to 0x04, plus 0x1000. Its profile 0x08 is
            // unlisted, so it returns the sentinel.
            case 7:
                switch (profile)
                {
                    case 0x01:
                         name = "HEVCProfileMain";
                        break;
                    case 0x02:
                         name = "HEVCProfileMain10";
                        break;
                    case 0x04:
                         name = "HEVCProfileMainStill";
                        break;
                    case 0x1000:
                         name = "HEVCProfileMain10HDR10";
                        break;
                }
                break;
            // Type 8 lists ten single-bit values from 0x01 to 0x200.
            case 8:
                switch (profile)
                {
                    case 0x01:
                         name = "DolbyVisionProfileDvavPer";
                        break;
                    case 0x02:
                         name = "DolbyVisionProfileDvavPen";
                        break;
                    case 0x04:
                         name = "DolbyVisionProfileDvheDer";
                        break;
                    case 0x08:
                         name = "DolbyVisionProfileDvheDen";
                        break;
                    case 0x10:
                         name = "DolbyVisionProfileDvheDtr";
                        break;
                    case 0x20:
                         name = "DolbyVisionProfileDvheStn";
                        break;
                    case 0x40:
                         name = "DolbyVisionProfileDvheDth";
                        break;
                    case 0x80:
                         name = "DolbyVisionProfileDvheDtb";
                        break;
                    case 0x100:
                         name = "DolbyVisionProfileDvheSt";
                        break;
                    case 0x200:
                         name = "DolbyVisionProfileDvavSe";
                        break;
                }
                break;
        }

        // This is the method's only exit. Every path, including an unmatched codecType, passes
        // through this null check.
        return name != null ? name : UNKNOWN_PROFILE;
    }

    /**
     * Works like getProfileName but with each type's level tables. For example, getLevelName(7,
     * 0x4000) gives "HEVCMainTierLevel5" and getLevelName(1, 0x03) gives UNKNOWN_LEVEL, since
     * levels are also matched as whole values. A given number means different levels under
     * different types: 0x10 is "AVCLevel13" for type 1 but "VP9Level3" for type 5.
     */
    public static String getLevelName(int codecType, int level)
    {
        // As in getProfileName, null means no match so far, until the final check replaces it.
        String name = null;

        switch (codecType)
        {
            // Type 3 levels are single bits from 0x01 to 0x100, with one exception: the combined
            // value 0x18.
            case 3:
                switch (level)
                {
                    case 0x01:
                        name = "MPEG4Level0";
                        break;
                    case 0x02:
                         name = "MPEG4Level0b";
                        break;
                    case 0x04:
                         name = "MPEG4Level1";
                        break;
                    case 0x08:
                         name = "MPEG4Level2";
                        break;
                    case 0x10:
                         name = "MPEG4Level3";
                        break;
                    // 0x18 equals 0x08 plus 0x10 but is matched only as this exact number. Inputs
                    // 0x08 and 0x10 still give "MPEG4Level2" and "MPEG4Level3", and an input of
                    // 0x18 never reaches those cases.
                    case 0x18:
                        name = "MPEG4Level3b";
                        break;
                    case 0x20:
                         name = "MPEG4Level4";
                        break;
                    case 0x40:
                        name = "MPEG4Level4a";
                        break;
                    case 0x80:
                         name = "MPEG4Level5";
                        break;
                    // As the last case of the inner switch, it leaves that switch without a break.
                    // A case added below it would need a break inserted here first, or the new
                    // case would overwrite name.
                    case 0x100:
                         name = "MPEG4Level6";
                }
                // This outer break is what stops the type 3 branch from falling into the type 1
                // level table.
                break;
            // Type 1 lists seventeen single-bit values from 0x01 to 0x10000, with no gaps.
            case 1:
                switch (level)
                {
                    case 0x01:
                         name = "AVCLevel1";
                        break;
                    case 0x02:
                        name = "AVCLevel1b";
                        break;
                    case 0x04:
                        name = "AVCLevel11";
                        break;
                    case 0x08:
                        name = "AVCLevel12";
                        break;
                    case 0x10:
                        name = "AVCLevel13";
                        break;
                    case 0x20:
                        name = "AVCLevel2";
                        break;
                    case 0x40:
                        name = "AVCLevel21";
                        break;
                    case 0x80:
                         name = "AVCLevel22";
                        break;
                    case 0x100:
                        name = "AVCLevel3";
                        break;
                    case 0x200:
                         name = "AVCLevel31";
                        break;
                    case 0x400:
                         name = "AVCLevel32";
                        break;
                    case 0x800:
                         name = "AVCLevel4";
                        break;
                    case 0x1000:
                         name = "AVCLevel41";
                        break;
                    case 0x2000:
                         name = "AVCLevel42";
                        break;
                    case 0x4000:
                         name = "AVCLevel5";
                        break;
                    case 0x8000:
                         name = "AVCLevel51";
                        break;
                    case 0x10000:
                         name = "AVCLevel52";
                        break;
                }
                break;
            // Type 2 lists eight single-bit values from 0x01 to 0x80.
            case 2:
                switch (level)
                {
                    case 0x01:
                         name = "H263Level10";
                        break;
                    case 0x02:
                         name = "H263Level20";
                        break;
                    case 0x04:
                         name = "H263Level30";
                        break;
                    case 0x08:
                         name = "H263Level40";
                        break;
                    case 0x10:
                         name = "H263Level45";
                        break;
                    case 0x20:
                         name = "H263Level50";
                        break;
                    case 0x40:
                         name = "H263Level60";
                        break;
                    case 0x80:
                         name = "H263Level70";
                        break;
                }
                break;
            // Type 4 lists four bit flags, 0x01 to 0x08, for levels. Its profile table, by
            // contrast, has only the value 1.
            case 4:
                switch (level)
                {
                    case 0x01:
                         name = "VP8Level_Version0";
                        break;
                    case 0x02:
                         name = "VP8Level_Version1";
                        break;
                    case 0x04:
                         name = "VP8Level_Version2";
                        break;
                    case 0x08:
                         name = "VP8Level_Version3";
                        break;
                }
                break;
            // Type 6 levels are the sequential integers 0 to 4, so 0 is valid here, as it is for
            // the type 6 profiles.
            case 6:
                switch (level)
                {
                    case 0:
                         name = "MPEG2LevelLL";
                        break;
                    case 1:
                         name = "MPEG2LevelML";
                        break;
                    case 2:
                         name = "MPEG2LevelH14";
                        break;
                    case 3:
                         name = "MPEG2LevelHL";
                        break;
                    // This last case also has no break of its own. The outer break that follows
                    // keeps control from reaching the type 5 branch.
                    case 4:
                         name = "MPEG2LevelHP";
                }
                break;
            // Type 5 lists fourteen single-bit values from 0x01 to 0x2000, with no gaps.
            case 5:
                switch (level)
                {
                    case 0x01:
                         name = "VP9Level1";
                        break;
                    case 0x02:
                         name = "VP9Level11";
                        break;
                    case 0x04:
                         name = "VP9Level2";
                        break;
                    case 0x08:
                         name = "VP9Level21";
                        break;
                    case 0x10:
                         name = "VP9Level3";
                        break;
                    case 0x20:
                         name = "VP9Level31";
                        break;
                    case 0x40:
                         name = "VP9Level4";
                        break;
                    case 0x80:
                         name = "VP9Level41";
                        break;
                    case 0x100:
                         name = "VP9Level5";
                        break;
                    case 0x200:
                         name = "VP9Level51";
                        break;
                    case 0x400:
                       name = "VP9Level52";
                        break;
                    case 0x800:
                         name = "VP9Level6";
                        break;
                    case 0x1000:
                        name = "VP9Level61";
                        break;
                    case 0x2000:
                         name = "VP9Level62";
                        break;
                }
                break;
            // Type 7 lists twenty-six single-bit values from 0x01 to 0x2000000. They come in
            // adjacent pairs per level number: the lower bit gives the main tier name and the next
            // bit the high tier name. For example, 0x100 gives "HEVCMainTierLevel31" and 0x200
            // gives "HEVCHighTierLevel31".
            case 7:
                switch (level)
                {
                    case 0x01:
                         name = "HEVCMainTierLevel1";
                        break;
                    case 0x02:
                         name = "HEVCHighTierLevel1";
                        break;
                    case 0x04:
                         name = "HEVCMainTierLevel2";
                        break;
                    case 0x08:
                         name = "HEVCHighTierLevel2";
                        break;
                    case 0x10:
                         name = "HEVCMainTierLevel21";
                        break;
                    case 0x20:
                         name = "HEVCHighTierLevel21";
                        break;
                    case 0x40:
                         name = "HEVCMainTierLevel3";
                        break;
                    case 0x80:
                         name = "HEVCHighTierLevel3";
                        break;
                    case 0x100:
                         name = "HEVCMainTierLevel31";
                        break;
                    case 0x200:
                         name = "HEVCHighTierLevel31";
                        break;
                    case 0x400:
                         name = "HEVCMainTierLevel4";
                        break;
                    case 0x800:
                         name = "HEVCHighTierLevel4";
                        break;
                    case 0x1000:
                         name = "HEVCMainTierLevel41";
                        break;
                    case 0x2000:
                         name = "HEVCHighTierLevel41";
                        break;
                    case 0x4000:
                        name = "HEVCMainTierLevel5";
                        break;
                    case 0x8000:
                         name = "HEVCHighTierLevel5";
                        break;
                    case 0x10000:
                         name = "HEVCMainTierLevel51";
                        break;
                    case 0x20000:
                         name = "HEVCHighTierLevel51";
                        break;
                    case 0x40000:
                         name = "HEVCMainTierLevel52";
                        break;
                    case 0x80000:
                         name = "HEVCHighTierLevel52";
                        break;
                    case 0x100000:
                         name = "HEVCMainTierLevel6";
                        break;
                    case 0x200000:
                         name = "HEVCHighTierLevel6";
                        break;
                    case 0x400000:
                         name = "HEVCMainTierLevel61";
                        break;
                    case 0x800000:
                         name = "HEVCHighTierLevel61";
                        break;
                    case 0x1000000:
                         name = "HEVCMainTierLevel62";
                        break;
                    case 0x2000000:
                         name = "HEVCHighTierLevel62";
                        break;
                }
                break;
            // Type 8 lists nine single-bit values from 0x01 to 0x100.
            case 8:
                 switch (level)
                {
                    case 0x01:
                         name = "DolbyVisionLevelHd24";
                        break;
                    case 0x02:
                         name = "DolbyVisionLevelHd30";
                        break;
                    case 0x04:
                         name = "DolbyVisionLevelFhd24";
                        break;
                    case 0x08:
                         name = "DolbyVisionLevelFhd30";
                        break;
                    case 0x10:
                         name = "DolbyVisionLevelFhd60";
                        break;
                    case 0x20:
                         name = "DolbyVisionLevelUhd24";
                        break;
                    case 0x40:
                         name = "DolbyVisionLevelUhd30";
                        break;
                    case 0x80:
                         name = "DolbyVisionLevelUhd48";
                        break;
                    case 0x100:
                         name = "DolbyVisionLevelUhd60";
                        break;
                }
                break;
        }

        // This is the only exit. An unmatched codecType or level returns UNKNOWN_LEVEL.
        return name != null ? name : UNKNOWN_LEVEL;

    }

}
