// Stand-in for the Google+ profile (play-services-plus, not served), with the members
// util/GoogleAccountManager reads; the Plus stand-in never returns one.
package com.google.android.gms.plus.model.people;

public interface Person {
    /** hasDisplayName / getDisplayName */
    boolean f();
    String e();
    /** hasNickname / getNickname */
    boolean l();
    String k();
    /** getName */
    Name j();
    /** getGender: 0 male, 1 female, 2 other */
    int g();
    /** getAgeRange */
    AgeRange c();
    /** getId */
    String h();
    /** getImage */
    Image i();
    /** getBirthday */
    String d();

    interface Name {
        /** hasGivenName / getGivenName */
        boolean f();
        String e();
        /** hasFamilyName / getFamilyName */
        boolean d();
        String c();
    }

    interface AgeRange {
        /** hasMin / getMin */
        boolean f();
        int e();
        /** hasMax / getMax */
        boolean d();
        int c();
    }

    interface Image {
        /** hasUrl / getUrl */
        boolean d();
        String c();
    }
}
