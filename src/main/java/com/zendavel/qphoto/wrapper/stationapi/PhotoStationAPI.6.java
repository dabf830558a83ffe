package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoStation;
import com.zendavel.qdk.qtshttp.photostation.json.PSAlbumData;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.controller.ListController;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Iterator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoStationAPI implements QBW_AuthenticationAPI{


	/**
	 * Static, so every instance shares it. It is set only by installStation and installQPKG, and
	 * until then isInstallStationVolumeSelectable returns false.
	 */
	private static QtsHttpSystem qtshHttpSystem = null;
	private QCL_Server mServer;
	private int mRet;
	private Context mContext;

	/**
	 * Get album list pagination.
	 *
	 * @param filter        Album filter.
	 * @param offset        Offset for querying.
	 * @param limit         Max number of albums returned.
	 * @param controller QtsHttpCancelController
	 * @return album data, status -1 if no Photo Station session is available.
	 */
	public PSAlbumData getAlbumList(String filter,int offset,int limit, QtsHttpCancelController controller)
	{
		// This overload uses fixed sort arguments and no subfolder path.
		PhotoStation photostationOperation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController()).getExtraInfo("PhotoStation");
		PSAlbumData PSAlbumData = new PSAlbumData();
		// Status -1 is also what the caller gets when the request throws.
		PSAlbumData.setStatus(-1);
		if (photostationOperation != null){
			try {
				PSAlbumData = photostationOperation.getAlbumList(filter,"ASC","name",null,offset,limit, controller);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return PSAlbumData;
	}


	public PSAlbumData getAlbumList(String filter,String sortField,String sortDirection,String subFolderPath,int offset,int limit, QtsHttpCancelController controller)
	{
		PhotoStation photostationOperation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController()).getExtraInfo("PhotoStation");
		PSAlbumData PSAlbumData = new PSAlbumData();
		PSAlbumData.setStatus(-1);
		if (photostationOperation != null){
			try {
				PSAlbumData = photostationOperation.getAlbumList(filter,sortField,sortDirection,subFolderPath,offset,limit, controller);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return PSAlbumData;
	}


	/**
	 * Get album count.
	 *
	 * @param filter        Album filter.
	 * @param controller QtsHttpCancelController
	 * @return album count, -1 on failure.
	 */
	public int getAlbumCount(String filter,QtsHttpCancelController controller)
	{
		int ret = -1;
		// No null check here; a missing PhotoStation object throws inside the try and yields -1.
		PhotoStation photostationOperation = (PhotoStation)QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController()).getExtraInfo("PhotoStation");
		try {
			ret = photostationOperation.getAlbumCount(filter, controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Check whether the server can transcode videos.
	 *
	 * @return transcode capability, 0 on failure.
	 */
	public int isCanVideoTranscode(QtsHttpCancelController commandResultController)
	{
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,commandResultController.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");
		// Stays 0 when the session lacks a PhotoStation object or the call throws.
		int canVideoTranscode = 0;
		try {
			canVideoTranscode = photostationOperation.isCanVideoTranscode(mServer,commandResultController);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return canVideoTranscode;
	}

	/**
	 * Get video list of album.
	 *
	 * @param photoListData PhotoListData
	 * @param albumId       Target album id.
	 * @param sortField     Customize the sort name.
	 * @param sortDirection Customize the sort order.
	 * @param subFolderPath Information about subfolder path if any.
	 * @param offset        Offset for querying.
	 * @param controller QtsHttpCancelController
	 * @return int.
	 */
	public int getAllVidoeListXML(PhotoListData photoListData, String albumId, String sortField,String sortDirection,String subFolderPath,int offset, QtsHttpCancelController controller)
	{
		// Returns 0 on success. It returns -2 when the session has no PhotoStation object or the
		// firmware fails the 4.0.0 check, and -1 when the request throws. Results are written into
		// photoListData.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getAllVideoListXML(albumId,sortField,sortDirection,subFolderPath,offset, controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}

	/**
	 * Get media list of album or search result.
	 *
	 * @param photoListData PhotoListData
	 * @param albumId       Target album id.
	 * @param sortField     Customize the sort name.
	 * @param sortDirection Customize the sort order.
	 * @param subFolderPath Information about subfolder path if any.
	 * @param offset        Offset for querying.
	 * @param controller QtsHttpCancelController
	 * @return int.
	 */
	public int getAllMediaListXML(PhotoListData photoListData, String albumId, String sortField,String sortDirection, String subFolderPath, int offset, QtsHttpCancelController controller)
	{
		// Same result codes as getAllVidoeListXML: 0, -2 for no PhotoStation object or firmware
		// below the 4.0.0 check, -1 on an exception.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getAllMediaListXML(albumId,sortField,sortDirection,subFolderPath,offset, controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}

	/**
	 * Get Recently list.
	 *
	 * @param photoListData    PhotoListData
	 * @param controller QtsHttpCancelController
	 * @return int.
	 */
	public int getAllRecentlyListXML(PhotoListData photoListData, int limit, String type, String recentlyDateType, String sortField,String sortDirection, String subFolderPath, int offset, QtsHttpCancelController controller)
	{
		// Same result codes as getAllVidoeListXML. The call below always passes 99, whatever the
		// inputs.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getAllRecentlyListXML(limit,type,recentlyDateType,sortField,sortDirection,subFolderPath,offset,99, controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}


	public int getTrashListXML(PhotoListData photoListData, String albumId, String sortField,String sortDirection,String subFolderPath,int offset, QtsHttpCancelController controller)
	{
		// Same result codes as getAllVidoeListXML: 0, -2 or -1.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer,controller.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion())) {
					photoListData.set(photostationOperation.getTrashListXML(albumId,sortField,sortDirection,subFolderPath,offset,controller));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}


	/**
	 * str must not be null. Every "+" becomes "%20", for example "a+b" gives "a%20b".
	 */
	public static String replaceBlank(String str) {
		if(str.contains("+")) {
			return str.replace("+", "%20") ;
		}
		return str ;
	}

	/**
	 * Reads the first <version> under the first <firmware> and returns its first text node
	 * trimmed, for example " 4.3.0 " gives "4.3.0". It returns "" when any part is absent.
	 */
	public static String parseFirmwareVersion(Document doc)
	{
		String firmewareVersion = "";
		if(doc != null){
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
			// get <firmware>
			NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
			if(firmwareNodeList != null) {
				Element firmwareNode = (Element) firmwareNodeList.item(0);
				if (firmwareNode != null && firmwareNode.hasChildNodes()) {
					// get <version>
					NodeList versionNodeList = firmwareNode.getElementsByTagName("version");
					if( versionNodeList != null) {
						Element versionNode = (Element) versionNodeList.item(0);
						if(versionNode != null) {
							NodeList versionNodeList2 = versionNode.getChildNodes();
							if(versionNodeList2 != null && versionNodeList2.item(0) != null){
								String Version = versionNodeList2.item(0).getNodeValue();
								DebugLog.log("Firmware Version: " + Version);
								firmewareVersion = (Version != null ? Version.trim() : "");
							}else{
								DebugLog.log( "versionNodeList or versionNodeList.item(0) is null! wth!?");
							}
						} else {
							DebugLog.log("versionNode is null! wth!?");
						}
					}else{
						DebugLog.log("versionNodeList is null! wth!?");
					}
				}
			}
		}else{
			DebugLog.log( "doc is null! wth!?");
		}
		return firmewareVersion;
	}

	@Override
	public boolean verify(QCL_Session session,QBW_CommandResultController commandResultController) {
		DebugLog.log("verify start");
		String response = "";
		String destUrl = "";
		try {
			// This first request uses the system sid. Its result is ignored and a failure is only
			// logged, so the Photo Station check below always runs.
			destUrl = String.format((session.getSSL().equals("https://")?"https":"http")+"://%s:%s/cgi-bin/authLogin.cgi?sid=%s", session.getServerHost(),session.getPortInt(),session.getSystemSid());
			DebugLog.log("[Qphoto]---  destUrl: " + destUrl);
			ListController.getRequest(destUrl,session, commandResultController);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("verify fail:"+e.toString());
		}
		try {
			// Uses the Photo Station sid, not the system sid. Status 0 marks the session verified
			// and sets error 0, any other status sets error 3, and an empty response or an
			// exception sets error 2.
			destUrl = String.format((session.getSSL().equals("https://")?"https":"http")+"://%s:%s/photo/api/utility.php?a=lastUpdate&sid=%s", session.getServerHost(),session.getPortInt(),session.getSid());
			DebugLog.log("[Qphoto]--- destUrl: " + destUrl);
			response = ListController.getRequest(destUrl,session, commandResultController);
			DebugLog.log("[Qphoto]--- response: " + response.toString());
			if(response!= null && response.length()>0){
				QCL_CommonFunctions cf = new QCL_CommonFunctions(response.toString());
				String status_result = cf.getTagValue("status");
				DebugLog.log("[Qphoto]---photostation verify status:"+status_result);
				// A status that is not a number throws here and ends in error 2.
				if(Integer.parseInt(status_result) == 0){
					// Stamped with uptime, so the verified period does not move with wall-clock
					// changes.
					session.setVerifiedPeriod(SystemClock.uptimeMillis());
					if( commandResultController != null)
						commandResultController.setErrorCode(0);
					return true;
				}else{
					DebugLog.log("[Qphoto]---photostation verify false, start to login() again");
					if( commandResultController != null)
						commandResultController.setErrorCode(3);
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("verify photo fail:"+e.toString());
		}
		if( commandResultController != null)
			commandResultController.setErrorCode(2);
		return false;
	}

	/**
	 * Get selectable volume is available or not.
	 */
	@Override
	public boolean isInstallStationVolumeSelectable( QBW_CommandResultController commandResultController) {
		DebugLog.log("[Qphoto]---photo station getVolumeForInstallStation()");
		QtsHttpCancelController apiManager = new QtsHttpCancelController();

		// Only HAL systems offer a volume choice; any other system returns false without querying
		// apps.
		if ( qtshHttpSystem == null || !qtshHttpSystem.getSystemInfo().isHAL() ) {
			return false;
		}
		try {

			ArrayList<SYSAvailableAppEntry> AvaliableAPPList = qtshHttpSystem.getAvailableAppsList(apiManager);

			for ( int i = 0; i < AvaliableAPPList.size(); i++ )
			{
				// A PhotoStation entry with selectable value 1 or 3 lets the volume count decide.
				// Any other value returns false. If no such entry exists, the count still decides.
				if ( AvaliableAPPList.get(i).getQpkgName().equalsIgnoreCase("PhotoStation") ) {
					if ( AvaliableAPPList.get(i).getInstallToVolumeSelectable() == 1 || AvaliableAPPList.get(i).getInstallToVolumeSelectable() == 3) {
						break;
					}else{
						return false;
					}
				}
			}

			int iMultiVol = 0;
			// On ZFS every storage pool is listed. Otherwise volumes are listed only when more
			// than one is reported, and those with a negative status are skipped.
			if( qtshHttpSystem.isZfsSupport() ){
				ArrayList<StorageSnapshotsPoolInfo> poolInfolist = qtshHttpSystem.getStorageSnapshotsPoolInfoList(apiManager);
				if ( poolInfolist != null ) {

					Iterator<StorageSnapshotsPoolInfo> poolIndex = poolInfolist.iterator();
					while (poolIndex.hasNext()) {
						StorageSnapshotsPoolInfo poolInfo = poolIndex.next();

						QCL_VolumeInfo volumeInfo = new QCL_VolumeInfo(true);

						String poolVolumeDisplayName = "";
						try {
							// If the label lookup throws, the pool is still added, with an empty
							// label.
							poolVolumeDisplayName = mContext.getString(R.string.storage_pool)+" :"+ poolInfo.getPoolID();
						} catch (Exception e) {

						}
						volumeInfo.setVolumeLabel(poolVolumeDisplayName);
						volumeInfo.setVolumeNumber(poolInfo.getPoolID());
						// Entries are added to the controller even when the final answer is false,
						// because fewer than two were found.
						commandResultController.setVolumeInfoArrayList(volumeInfo);
						iMultiVol++;
					}

				}
			}else{
				ArrayList<SYSVolumeInfo> sysVolumeInfo = qtshHttpSystem.getVolumeInfo(apiManager);
				if(sysVolumeInfo != null && sysVolumeInfo.size() > 1) {
					for(int i=0; i < sysVolumeInfo.size(); i++){
						if( sysVolumeInfo.get(i).getVolumeStatus() >= 0 ) {
							QCL_VolumeInfo VolumeInfo = new QCL_VolumeInfo();
							VolumeInfo.setVolumeLabel(sysVolumeInfo.get(i).getVolumeLabel());
							VolumeInfo.setVolumeNumber(sysVolumeInfo.get(i).getVolumeNumber());
							commandResultController.setVolumeInfoArrayList(VolumeInfo);
							iMultiVol++;
						}
					}
				}
			}

			// Selectable only when at least two pools or usable volumes were collected.
			if ( iMultiVol > 1 ) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}





	private boolean installQPKG(QBW_CommandResultController commandResultController,Handler handler,int qpkgType,String path,int commandType)
	{
		DebugLog.log("[Qphoto]--- QPKG installStation() qpkgType: " + qpkgType);
		long postTime  = System.currentTimeMillis();
		boolean isSuccess = false;
		QtsHttpCancelController apiManager = new QtsHttpCancelController();

		qtshHttpSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
		if ( qtshHttpSystem != null ) {
			try {
				// Status 1 is set before any request, so listeners see the install as started even
				// if the first query fails.
				commandResultController.setStationInstallStatus(1);
				// 1, get QPKG Status
				SYSAppCenterQPKGEntry sysqpkg = new SYSAppCenterQPKGEntry();
				sysqpkg.setQpkgType(qpkgType);
				SYSAppCenterQPKGEntry mSysqpkg = qtshHttpSystem.getQPKGStatus(sysqpkg,apiManager);
				// 2, QPKG Install Status
				isSuccess = qtshHttpSystem.installQPKG(mSysqpkg,path,apiManager);
				if ( isSuccess ) {
					// Polls every 3 seconds until the package reports status 5 (finished).
					// Statuses 0 to 3 keep the loop going, and any other status ends it as a
					// failure. There is no retry limit, so only a final status, lost network or an
					// exception ends the wait.
					while (true) {
						SYSAppCenterQPKGEntry qpkg;
						try {
							// Checked on every pass, so losing the network mid-install stops
							// polling with error 257 instead of looping on failed requests.
							if(!QCL_NetworkCheck.isNetworkAvailable(mContext)){
								commandResultController.setErrorCode(257);
								isSuccess = false;
								break;
							}
							// the status is always queried with the entry returned before installing
							qpkg = qtshHttpSystem.getQPKGStatus(mSysqpkg,apiManager);
							DebugLog.log("[Qphoto]---installQPKG station installStation() status: "+qpkg.getQpkgStatus());
							// 5: installation finished
							if (qpkg.getQpkgStatus() == 5) {
								isSuccess = true;
								break;
							}
							switch (qpkg.getQpkgStatus()) {
								case 0:
									DebugLog.log("installQPKG: queue");
									commandResultController.setStationInstallStatus(2);
									break;
								case 1:
									DebugLog.log("installQPKG: download: "+qpkg.getQpkgDownloadPercent()+"%");
									commandResultController.setStationInstallStatus(3);
									if ( qpkg.getQpkgDownloadPercent() != -1)
										commandResultController.setStationDownloadingProgress( qpkg.getQpkgDownloadPercent() );
									break;
								case 2:
									DebugLog.log("installQPKG: download complete");
									commandResultController.setStationInstallStatus(4);
									break;
								case 3:
									DebugLog.log("installQPKG: install: "+qpkg.getQpkgInstallPercent()+"%");
									commandResultController.setStationInstallStatus(5);
									if ( qpkg.getQpkgInstallPercent() != -1)
										commandResultController.setStationInstallingProgress( qpkg.getQpkgInstallPercent() );
									break;
								default:
									DebugLog.log("installQPKG: unknown");
									commandResultController.setStationInstallStatus(0);
									break;
							}
							// Message 10 is sent after every progress update so the handler can
							// refresh its install state and percentages.
							handler.sendEmptyMessage(10);
							Thread.sleep(3000);
						} catch (Exception e) {
							isSuccess = false;
							break;
						}

						DebugLog.log("installQPKG qpkg status:"+qpkg.getQpkgStatus());
						if( qpkg.getQpkgStatus() == 1 ||
								qpkg.getQpkgStatus() == 3 ||
								qpkg.getQpkgStatus() == 0 ||
								qpkg.getQpkgStatus() == 2)
							continue;
						else {
							isSuccess = false;
							break;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if( commandResultController != null)
					commandResultController.setErrorCode(258);
				isSuccess = false;
			}
		}else{
			//Get device session fail.
			if( commandResultController != null)
				commandResultController.setErrorCode(258);
		}
		long elapsedTime  = System.currentTimeMillis() - postTime;
		DebugLog.log("[Qphoto]---installQPKG() time: " + elapsedTime + "ms ,result: " + isSuccess);

		return isSuccess;
	}

	public boolean installMMC(Object param, String path, QBW_CommandResultController commandResultController, Handler handler)
	{
		// param and path are ignored; MMC is installed as qpkgType 10 with an empty path.
		return installQPKG(commandResultController,handler, 10,"", 11);
	}
	@Override
	public boolean installStation(Object param, String path, QBW_CommandResultController commandResultController, Handler handler)
	{
		qtshHttpSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
		boolean isSuccess = false;
		boolean delay = false;

		if ( qtshHttpSystem != null ) {
			//Install MMC first if firmware supports it
			if(QCL_FirmwareParserUtil.validNASFWversion("4.4.1",qtshHttpSystem.getFWversion())){
				QtsHttpCancelController apiManager = new QtsHttpCancelController();
				SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(apiManager, 10);
				if(qpkgStatus !=null){
					DebugLog.log("[Qphoto]--- installStation MMC install status> "+qpkgStatus.isInstalled());
					//Install MMC
					if(!qpkgStatus.isInstalled()){
						delay = installMMC(param, path, commandResultController, handler);
						// If MMC needed installing and that failed, the station install is skipped
						// and false is returned.
						if(!delay) return delay;
					}
					//Enable MMC
					int MMCstatus = getMMCEnableStatus(commandResultController);
					// Any MMC status other than 6 triggers enableMMC. If enabling fails, the
					// station is never installed.
					if( 6 != MMCstatus){
						if(!enableMMC(param, commandResultController, handler))
							return false;
						delay = true;
					}


				}
			}
		}
		// This also runs when qtshHttpSystem is null, in which case installQPKG reports error 258.
		try {
			isSuccess = installQPKG(commandResultController,handler, 1,path, 10);

			// The 10 second wait runs only when MMC was just installed or enabled in this call. It
			// runs after the station install, and an interrupt skips it without changing the
			// result.
			if(delay){
				Thread.sleep(10000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public int getDmcRenderlist(ArrayList<QCL_RenderDeviceInfo> renderList, QtsHttpCancelController commandResultController) {

		// Needs the 4.2.0 firmware check rather than 4.0.0. Render devices are appended, so
		// renderList keeps any earlier entries.
		mRet = 0;
		QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, commandResultController.getCommandResultController());
		PhotoStation photostationOperation = (PhotoStation)session.getExtraInfo("PhotoStation");

		if (photostationOperation != null){
			try {
				if(QCL_FirmwareParserUtil.validNASFWversion("4.2.0",session.getFirmwareVersion())) {
					renderList.addAll(photostationOperation.getDmcRenderList(commandResultController));
				}else{
					mRet = -2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				mRet = -1;
			}
		}else{
			mRet = -2;
		}

		return mRet;
	}
}
