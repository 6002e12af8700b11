/*
 * Translates numeric result codes from server calls into the SDK's own error codes, with one
 * static method per operation. Each method is a single switch: listed inputs return a fixed code
 * and everything else falls to the default. The tables are independent, so the same input can map
 * differently per operation. For example, 11870 gives 400101 from
 * convertRequestEmailCodeResultCode but 100401 from convertEmailChangePwdResultCode, so callers
 * must pick the method that matches the request that produced the code.
 */
package com.alritra.gamesdk.login;

/**
 * Maps server result codes to SDK error codes; codes without a mapping give UNKNOWN_CODE.
 */
public class ErrorCodeHandler {

    /**
     * Every mapped value in these tables is positive, so -1 never collides with a real result.
     */
    public static final int UNKNOWN_CODE = -1;

    /**
     * Maps the four consecutive codes 12451 to 12454 onto 300301 to 300304 in the same order, so
     * 12453 returns 300303.
     */
    public static int convertUnBindCode(int errorCode) {
        int ret;
        switch (errorCode) {
            case 12451:
                ret = 300301;
                break;
            case 12452:
                ret = 300302;
                break;
            case 12453:
                ret = 300303;
                break;
            case 12454:
                ret = 300304;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * Only 12060 is recognised, returning 500101.
     */
    public static int convertServerWXAuthInfoCode(int errCode) {
        int ret;
        switch (errCode) {
            case 12060:
                ret = 500101;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * 25808 returns 500401, the same value convertJPSetInfo gives for 25803, so the result alone
     * does not show which of the two calls failed.
     */
    public static int convertJPGetInfo(int errorCode) {
        int ret;
        switch (errorCode) {
            case 25808:
                ret = 500401;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * Two codes are listed: 25803 gives 500401 and 25805 gives 500501.
     */
    public static int convertJPSetInfo(int errorCode) {
        int ret;
        switch (errorCode) {
            case 25803:
                ret = 500401;
                break;
            case 25805:
                ret = 500501;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    public static int convertVnGetAuth(int errorCode) {
        int ret;
        switch (errorCode) {
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * The cases are not in numeric order, but they follow one rule: input 257NN gives 5003
     * followed by NN minus one. So 25709 gives 500308 and 25702 gives 500301. Unlisted values such
     * as 25704 or 25708 still give UNKNOWN_CODE.
     */
    public static int convertVnSetAuth(int errCode) {
        int ret;
        switch (errCode) {
            case 25709:
                ret = 500308;
                break;
            case 25703:
                ret = 500302;
                break;
            case 25702:
                ret = 500301;
                break;
            case 25705:
                ret = 500304;
                break;
            case 25711:
                ret = 500310;
                break;
            case 25710:
                ret = 500309;
                break;
            case 25712:
                ret = 500311;
                break;
            case 25706:
                ret = 500305;
                break;
            case 25713:
                ret = 500312;
                break;
            case 25707:
                ret = 500306;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    public static int convertVnVerifyCode(int errorCode) {
        int ret;
        switch (errorCode) {
            // Three different server codes collapse into 500601, so the result does not say which
            // one the server sent.
            case 11878:
            case 25857:
            case 25860:
                ret = 500601;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * The 120xx inputs map in ascending order onto 100201 to 100207. 12013 and 12016 are not
     * listed, so 12014 gives 100204 and 12013 gives UNKNOWN_CODE. The small values 10 and 9 are
     * mapped separately, to 100502 and 100505.
     */
    public static int convertLoginServerResultCode(int errCode) {
        int ret;
        switch (errCode) {
            case 12010:
                ret = 100201;
                break;
            case 12012:
                ret = 100203;
                break;
            case 12011:
                ret = 100202;
                break;
            case 12014:
                ret = 100204;
                break;
            case 12015:
                ret = 100205;
                break;
            case 12017:
                ret = 100206;
                break;
            case 12018:
                ret = 100207;
                break;
            case 10:
                ret = 100502;
                break;
            case 9:
                ret = 100505;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    public static int convertRequestSmsCodeResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            // 10991, 25854 and 25855 all return 400203, through two separate case groups.
            case 10991:
                ret = 400203;
                break;
            case 10992:
                ret = 400201;
                break;
            case 25854:
            case 25855:
                ret = 400203;
                break;
            case 25856:
                ret = 400204;
                break;
            case 11466:
                ret = 400202;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    public static int convertRequestEmailCodeResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            // The outputs do not follow input order: 11874 gives 400103 while 11871 gives 400102.
            case 11870:
                ret = 400101;
                break;
            case 11874:
                ret = 400103;
                break;
            case 11871:
                ret = 400102;
                break;
            case 11894:
                ret = 400104;
                break;
            case 11893:
                ret = 400105;
                break;
            case 11891:
                ret = 400106;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;

        }
        return ret;
    }

    /**
     * Inputs 11884 to 11887 and 11889 are listed and 11888 is not. Outputs are not in input order:
     * 11886 gives 100308 while 11887 gives 100306.
     */
    public static int convertEmailPwdLoginResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            case 11885:
                ret = 100305;
                break;
            case 11886:
                ret = 100308;
                break;
            case 11887:
                ret = 100306;
                break;
            case 11889:
                ret = 100307;
                break;
            case 11884:
                ret = 100304;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * 11880 and 11882 both give the four-digit 1101. The six-digit 118773 is matched exactly as
     * written; it also appears in convertEmailChangePwdResultCode and convertEmailBindResultCode,
     * where it gives 100402 and 300105.
     */
    public static int convertEmailCodeLoginResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            case 11882:
            case 11880:
                ret = 1101;
                break;
            case 118773:
                ret = 100301;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    public static int convertEmailChangePwdResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            case 118772:
                ret = 100404;
                break;
            case 11870:
                ret = 100401;
                break;
            case 118773:
                ret = 100402;
                break;
            case 11878:
                ret = 100403;
                break;
            case 11889:
                ret = 100405;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }

    /**
     * Inputs 118775 to 118780 map onto 300201 to 300207 out of order, for example 118776 gives
     * 300205. The five-digit 11878 fills the remaining 300203.
     */
    public static int convertEmailUnBindResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            case 118775:
                ret = 300201;
                break;
            case 118776:
                ret = 300205;
                break;
            case 118777:
                ret = 300202;
                break;
            case 118778:
                ret = 300204;
                break;
            case 118779:
                ret = 300206;
                break;
            case 118780:
                ret = 300207;
                break;
            case 11878:
                ret = 300203;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;

        }
        return ret;
    }

    /**
     * 11878 and 118772 both return 1202. 11878 is also listed in convertVnVerifyCode,
     * convertEmailChangePwdResultCode and convertEmailUnBindResultCode, each with a different
     * result.
     */
    public static int convertEmailBindResultCode(int resultCode) {
        int ret;
        switch (resultCode) {
            case 118774:
                ret = 300104;
                break;
            case 118773:
                ret = 300105;
                break;
            case 11876:
                ret = 1201;
                break;
            case 11878:
            case 118772:
                ret = 1202;
                break;
            default:
                ret = UNKNOWN_CODE;
                break;
        }
        return ret;
    }
}
