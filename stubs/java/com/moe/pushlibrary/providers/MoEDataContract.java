// Stand-in for the MoEngage SDK's data contract (com.moe.pushlibrary.providers.MoEDataContract): the tables
// of its content provider (MoEProvider), addressed by content://<package>.moengage.provider/<table>.
package com.moe.pushlibrary.providers;

import android.content.Context;
import android.net.Uri;

public final class MoEDataContract {

    static Uri tableUri(Context context, String table) {
        return Uri.parse("content://" + context.getPackageName() + MoEProvider.AUTHORITY_SUFFIX + "/" + table);
    }

    /** Tracked events waiting to be sent: _id, gtime, details. */
    public static final class DatapointEntity {
        public static final String TABLE = "datapoints";

        public static Uri getContentUri(Context context) {
            return tableUri(context, TABLE);
        }
    }

    /** Received pushes (the inbox): _id, msg, gtime, msgclicked. */
    public static final class MessageEntity {
        public static final String TABLE = "messages";

        public static Uri getContentUri(Context context) {
            return tableUri(context, TABLE);
        }
    }

    /** In-app campaigns: _id, campaign_id, type, align_type, content, shown_count, clicked, last_shown. */
    public static final class InAppMessageEntity {
        public static final String TABLE = "inapps";

        public static Uri getContentUri(Context context) {
            return tableUri(context, TABLE);
        }
    }

    /** User attributes: _id, attribute_name, attribute_value. */
    public static final class UserAttributeEntity {
        public static final String TABLE = "userattributes";

        public static Uri getContentUri(Context context) {
            return tableUri(context, TABLE);
        }
    }
}
