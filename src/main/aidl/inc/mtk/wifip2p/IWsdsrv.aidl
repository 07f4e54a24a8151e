package inc.mtk.wifip2p;

import inc.mtk.wifip2p.QueryInfo;

/*
 * The phone's WSD system service, as the app calls it.
 */
interface IWsdsrv {
	int usrJoin();
	void usrLeave(int userId);
	int publish(in QueryInfo info, int userId);
	int removeservice(int serviceId, int userId);
	void query(in QueryInfo info, int userId);
	QueryInfo getQueryResult(int userId);
	QueryInfo[] syncServices();
}
