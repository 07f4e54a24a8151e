/*
 * Holds five text fields and carries them across Android Parcels: writeToParcel writes them in a
 * fixed order, and CREATOR rebuilds an instance through the Parcel constructor, which reads them
 * back in that order.
 */
package inc.mtk.wifip2p;

import android.os.Parcel;
import android.os.Parcelable;

public class QueryInfo implements Parcelable{
	private String mFrienidlyName;
	private String mSScope;
	private String mType;
	private String mXaddr;
	private String mEndp;
	public QueryInfo(){
	
	}
	/**
	 * The parcel must be positioned at data written by writeToParcel.
	 */
	public QueryInfo(Parcel in){
		readFromParcel(in);
	}
	public void setmFrienidlyName(String pFrienidlyName){
		mFrienidlyName = pFrienidlyName;
	}
	public String getmFrienidlyName(){
		return mFrienidlyName;
	}
	public void setmSScope(String pmSScope)
	{
		mSScope = pmSScope;
	}
	public String getmSScope()
	{
		return mSScope;
	}
	public void setmType(String pmType)
	{
		mType = pmType;
	}
	public String getmType()
	{
		return mType;
	}
	public void setmXaddr(String pmXaddr){
		mXaddr = pmXaddr;
	}
	public String getmXaddr(){
		return mXaddr;
	}
	
	public void setmEndp(String pmEndp){
		mEndp = pmEndp;
	}
	public String getmEndp(){
		return mEndp;
	}
	
@Override
	public int describeContents() {
	return 0xfaceface;
}

@Override
	public void writeToParcel(Parcel out, int flag) {
	// This order must match readFromParcel exactly, or values land in the wrong fields; null
	// fields come back as null.
	out.writeString(mFrienidlyName);
	out.writeString(mSScope);
	out.writeString(mType);
	out.writeString(mXaddr);
	out.writeString(mEndp);
}

public void readFromParcel(Parcel in) {
	mFrienidlyName = in.readString();
	mSScope = in.readString();
	mType = in.readString();
	mXaddr = in.readString();
	mEndp = in.readString();
}

	public static final Parcelable.Creator<QueryInfo> CREATOR = new Parcelable.Creator<QueryInfo>() {
		@Override
		public QueryInfo createFromParcel(Parcel in) {
			return new QueryInfo(in);
		}

		@Override
		public QueryInfo[] newArray(int size) {
			return new QueryInfo[size];
		}
	};
}
