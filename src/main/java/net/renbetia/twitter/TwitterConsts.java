/*
 * Groups shared integer codes, string keys and a length limit as static members, with two mutable
 * strings named as a consumer key and secret.
 */
package net.renbetia.twitter;

public class TwitterConsts {

    static public final int kTwitterResult = 1000;

    static public final int kTwitterMode_Account = 0;
    static public final int kTwitterMode_Tweet   = 1;

    /**
     * Finish codes pair a mode with an outcome: 0 and 1 for account, 2 and 3 for tweet, so all
     * four values stay distinct.
     */
    static public final int kTwitterFinish_AccountCancel = 0;
    static public final int kTwitterFinish_AccountFinish = 1;
    static public final int kTwitterFinish_TweetCancel   = 2;
    static public final int kTwitterFinish_TweetFinish   = 3;

    static public final String kPreferences_TwitterToken       = "TwitterToken";
    static public final String kPreferences_TwitterTokenSecret = "TwitterTokenSecret";
    static public final String kPreferences_TwitterUsername    = "TwitterUsername";
    static public final String kPreferences_TwitterPassword    = "TwitterPassword";

    /**
     * Unlike every other member these two are not final, so code can reassign them at runtime.
     */
    static public String CONSUMER_KEY         = "YOUR_CONSUMER_KEY";
    static public String CONSUMER_SECRET      = "YOUR_CONSUMER_SECRET";

    static public final int kTwitter_MaxCharacter = 140;

}
