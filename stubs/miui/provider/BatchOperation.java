// Stand-in for the vendor's batch of provider operations (miui.provider.BatchOperation): applies the queued operations in one applyBatch.
package miui.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class BatchOperation {
    private static final String TAG = "BatchOperation";
    private final ContentResolver mResolver;
    private final String mAuthority;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();

    public BatchOperation(ContentResolver resolver, String authority) {
        mResolver = resolver;
        mAuthority = authority;
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation operation) {
        mOperations.add(operation);
    }

    /** Applies the queued operations and empties the batch; a failed batch gives null. */
    public ContentProviderResult[] execute() {
        try {
            return mResolver.applyBatch(mAuthority, mOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "execute failed", e);
            return null;
        } finally {
            mOperations.clear();
        }
    }
}
