// Stand-in for the Google+ profile (play-services-plus, not served), with the members
// util/GoogleAccountManager reads; the Plus stand-in never returns one.
package com.google.android.gms.plus.model.people;

public interface Person {
    boolean hasDisplayName();
    String getDisplayName();
    boolean hasNickname();
    String getNickname();
    Name getName();
    /** 0 male, 1 female, 2 other */
    int getGender();
    AgeRange getAgeRange();
    String getId();
    Image getImage();
    String getBirthday();

    interface Name {
        boolean hasGivenName();
        String getGivenName();
        boolean hasFamilyName();
        String getFamilyName();
    }

    interface AgeRange {
        boolean hasMin();
        int getMin();
        boolean hasMax();
        int getMax();
    }

    interface Image {
        boolean hasUrl();
        String getUrl();
    }
}
