/*
 * Writes a QueryInfo to a Parcel and reads it back through CREATOR, checking that every field,
 * null included, survives; setDataPosition(0) rewinds the parcel between writing and reading.
 */
package inc.mtk.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryInfoTest {
    @Test
    public void parcelRoundTripKeepsAllFiveFieldsAndNulls() {
        QueryInfo info = new QueryInfo();
        // A null passed to setmFrienidlyName checks that nulls are written and read back as null.
        info.setmFrienidlyName(null);
        info.setmSScope("scope");
        info.setmType("type");
        info.setmXaddr("http://10.0.47.1:52340/wifip2p/service/Device");
        info.setmEndp("endpoint");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QueryInfo back = QueryInfo.CREATOR.createFromParcel(parcel);
        assertNull(back.getmFrienidlyName());
        assertEquals("scope", back.getmSScope());
        assertEquals("type", back.getmType());
        assertEquals("http://10.0.47.1:52340/wifip2p/service/Device", back.getmXaddr());
        assertEquals("endpoint", back.getmEndp());
    }
}
