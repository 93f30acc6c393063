// Stand-in helper for the Play services APIs that are not served here (Google+ Plus.API, App
// Indexing AppIndex.API): an Api for the served GoogleApiClient whose client, as on a device
// without that service, fails to connect with ConnectionResult.SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class UnavailableApi {

    public static Api<Api.ApiOptions.NoOptions> create(String name) {
        return new Api<Api.ApiOptions.NoOptions>(name, new Api.zza<Client, Api.ApiOptions.NoOptions>() {
            @Override
            public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                              GoogleApiClient.ConnectionCallbacks callbacks,
                              GoogleApiClient.OnConnectionFailedListener failedListener) {
                return new Client(looper);
            }
        }, new Api.zzc<Client>());
    }

    static final class Client implements Api.zzb {
        private final Handler handler;

        Client(Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public void zza(final GoogleApiClient.zza progress) {
            // Posted rather than called at once, so the failure reaches the client's looper only
            // after this call has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.zza(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
