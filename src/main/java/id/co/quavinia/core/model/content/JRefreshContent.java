/*
 * Models a list item with content type -1, set in its constructor, that adds no fields of its own;
 * parceling goes wholly through JContentItem.
 */
package id.co.quavinia.core.model.content;

import android.os.Parcel;
import android.os.Parcelable;

import id.co.quavinia.core.JContentAnalytic;

public class JRefreshContent extends JContentItem implements Parcelable {

        public static final Creator<JRefreshContent> CREATOR = new Creator<JRefreshContent>() {
            @Override
            public JRefreshContent createFromParcel(Parcel source) {
                return new JRefreshContent(source);
            }

            @Override
            public JRefreshContent[] newArray(int size) {
                return new JRefreshContent[size];
            }
        };

        public JRefreshContent() {
            super();
            this.contentType = -1;
        }

        /**
         * Lets callers set the inherited analytics field directly.
         */
        public void setAnalytics2(JContentAnalytic analytics){
            this.analytics = analytics;
        }

        /**
         * Nothing beyond the base fields is read, matching writeToParcel.
         */
        private JRefreshContent(Parcel in) {
            super(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }
}
