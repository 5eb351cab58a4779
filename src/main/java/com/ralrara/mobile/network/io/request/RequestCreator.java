/*
 * Static factories that build outgoing protocol message objects from plain values. The
 * authentication request fills in the app version and falls back to "DEFAULT" for missing ids, and
 * the capability message is parsed from the CAPABILITIES property string. The remaining methods
 * create one message and copy their arguments into its setters, wrapping strings and flags in
 * nested messages where the message type needs it.
 */
package com.ralrara.mobile.network.io.request;

import com.ralrara.application.ResourceManager;
import com.ralrara.mobile.messages.AuthRequestMessage;
import com.ralrara.mobile.messages.BooleanMessage;
import com.ralrara.mobile.messages.CapabilitiesMessage;
import com.ralrara.mobile.messages.CatalogCommandMessage;
import com.ralrara.mobile.messages.ClientCapabilitiesMessage;
import com.ralrara.mobile.messages.ClientVersion;
import com.ralrara.mobile.messages.ExtendedPointMessage;
import com.ralrara.mobile.messages.FocusMessage;
import com.ralrara.mobile.messages.GotoUrlMessage;
import com.ralrara.mobile.messages.LogMessage;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.PageStateMessage;
import com.ralrara.mobile.messages.PointMessage;
import com.ralrara.mobile.messages.RtspEndMessage;
import com.ralrara.mobile.messages.ScreenSizeMessage;
import com.ralrara.mobile.messages.SmartFitRespMessage;
import com.ralrara.mobile.messages.StreamInfo;
import com.ralrara.mobile.messages.StreamingCommandMessage;
import com.ralrara.mobile.messages.StringMessage;
import com.ralrara.mobile.messages.ZoomMessage;
import com.ralrara.mobile.util.DeviceInfoUtil;
import com.ralrara.mobile.util.RalraraException;

public class RequestCreator {

	public static AuthRequestMessage createAuthRequest(String userID,
			String initialURL, String initialUrlMetaData, int initialMode) throws RalraraException {
		// Delegates with an empty phone info string.
		return createAuthRequest(userID, initialURL, initialUrlMetaData, initialMode, "");
	}
	/**
	 * Creates authentication request
	 */
	public static AuthRequestMessage createAuthRequest(String userId,
			String initialURL, String initialUrlMetaData, int initialMode, String phoneInfo)
			throws RalraraException {

		AuthRequestMessage authReq = new AuthRequestMessage();

		// A null URL or metadata leaves that field unset rather than setting null.
		if (initialURL != null)
			authReq.setInitialUrl(initialURL);
		if (initialUrlMetaData != null)
			authReq.setInitialUrlMetaData(initialUrlMetaData);
		authReq.setInitialMode(initialMode);

		ClientVersion cltVersion = new ClientVersion(
				DeviceInfoUtil.getAppMajorVersion(),
				DeviceInfoUtil.getAppMinorVersion(),
				DeviceInfoUtil.getAppRevisionVersion(),
				DeviceInfoUtil.getAppBuildVersion());
		authReq.setCVersion(cltVersion);

		// A null user id is sent as "DEFAULT", and a null device id from getIMEI gets the same
		// value below.
		authReq.setUserID(userId != null ? userId : "DEFAULT");

		String deviceId = DeviceInfoUtil.getIMEI();
		if (deviceId != null) {
			authReq.setDeviceIDHash(deviceId);
		} else {
			authReq.setDeviceIDHash("DEFAULT");
		}
		authReq.setPhoneInfo(phoneInfo);

		return authReq;
	}

	/**
	 * Creates clients network capabilities
	 */
	public static ClientCapabilitiesMessage createCapabilityMessage() {
		ClientCapabilitiesMessage capbilities = new ClientCapabilitiesMessage();

				
		// The property reads "EM", then a one-digit stream count, then two characters per stream:
		// stream type (V video, A audio) and transport (T or F for TCP, U or E for UDP). The
		// default "EM2VTAE" yields video over TCP and audio over UDP.
		String property = ResourceManager.getProperty("CAPABILITIES","EM2VTAE");
		
		
		// A missing, too short or wrongly prefixed property returns null instead of a message, so
		// callers must handle null.
		if( null == property || property.length() <=2 || !property.startsWith("EM")) {
			
			capbilities = null;
			return capbilities;
		}
		
		// The count is the single character after "EM"; a non-digit there makes parseInt throw
		// NumberFormatException, which is not caught here.
		int nSockets = Integer.parseInt(property.substring(2,3));
		
		// Counts above 2 return null; a count of 0 returns a message with no capabilities added.
		if(nSockets < 0  || nSockets > 2) {
			
			capbilities = null;
			
			return capbilities;
		}
				
		
		
		for(int i = 0; i < nSockets; i++) {
			short stream_type = 0;
			short transport = 0;
			
			// Stream i uses characters 3+2i and 4+2i, so stream 0 reads positions 3 and 4 and
			// stream 1 reads 5 and 6; a property shorter than 3 plus twice the count, such as
			// "EM2VT", throws StringIndexOutOfBoundsException.
			char  cStreamType 		= property.charAt((2*i) + 3);
			
			char  cProtocol			= property.charAt((2*i) + 3 + 1);
			
			
			switch(cStreamType) {
			case 'v':
			case 'V':
				stream_type = StreamInfo.VIDEO_STREAM;
				// In a video entry only T and U are recognised; any other transport character
				// leaves transport at 0.
				switch(cProtocol) {
				
				case 't':
				case 'T':				
					transport = CapabilitiesMessage.TCP;
					break;
				
				case 'U':
				case 'u':
					transport = CapabilitiesMessage.UDP;			
					break;
					
				default:
					
				}
				break;
				
			case 'A':
			case 'a':
				stream_type = StreamInfo.AUDIO_STREAM;
				switch(cProtocol) {
				
				case 't':
				case 'T':				
					transport = CapabilitiesMessage.TCP;
					break;
				
				case 'U':
				case 'u':
					transport = CapabilitiesMessage.UDP;			
					break;
				// For audio, E and F give the same result as U and T respectively.
				case 'E':
				case 'e':
					transport = CapabilitiesMessage.UDP;					
					stream_type = StreamInfo.AUDIO_STREAM;
					break;
				case 'F':
				case 'f':
					transport = CapabilitiesMessage.TCP;					
					stream_type = StreamInfo.AUDIO_STREAM;
					break;
				default:
				}
				break;
				
			// An unknown stream type keeps both values at 0, yet an entry is still added below.
			default:
				
			
			}
			
			// Every entry gets the same third argument 0 and two 256 KB sizes, regardless of
			// stream type or transport.
			capbilities.addCapabilities(stream_type, transport, (short) 0, 256 * 1024, 256 * 1024);
		}
		return capbilities;
	}

	public static ScreenSizeMessage createScreenSizeRequest(
			short browserWidth, short browserHeight, short currentWidth,
			short currentHeight, short innerWidth, short innerHeight,
			boolean isTouchscreen, short screenWidth, short screenHeight,
			short screenDpi, short streamingVideoWidth,
			short streamingVideoHeight) {

		ScreenSizeMessage screenSizeMessage = new ScreenSizeMessage();
		screenSizeMessage.setBrowserWidth(browserWidth);
		screenSizeMessage.setBrowserHeight(browserHeight);
		screenSizeMessage.setCurrentWidth(currentWidth);
		screenSizeMessage.setCurrentHeight(currentHeight);
		screenSizeMessage.setInnerWidth(innerWidth);
		screenSizeMessage.setInnerHeight(innerHeight);
		
		BooleanMessage boolMessage = new BooleanMessage();
		boolMessage.setBoolValue(isTouchscreen);
		// The touchscreen flag is wrapped in a BooleanMessage before being attached.
		screenSizeMessage.setTouchScreen(boolMessage);
		
		screenSizeMessage.setScreenWidth(screenWidth);
		screenSizeMessage.setScreenHeight(screenHeight);
		screenSizeMessage.setScreenDpi(screenDpi);
		screenSizeMessage.setStreamingVideoWidth(streamingVideoWidth);
		screenSizeMessage.setStreamingVideoHeight(streamingVideoHeight);

		return screenSizeMessage;
	}

	public static SmartFitRespMessage createSmartFitRequest(boolean isSmartFit) {

		SmartFitRespMessage smartFitMessage = new SmartFitRespMessage();
		smartFitMessage.setSmartFit(isSmartFit);

		return smartFitMessage;
	}

	public static ZoomMessage createZoomRequest(short zoomValue) {
		ZoomMessage zoomReq = new ZoomMessage();
		zoomReq.setZoomValue(zoomValue);
		return zoomReq;
	}

	public static PointMessage createPointMessageRequest(short xVal, short yVal) {
		PointMessage pointMsg = new PointMessage();
		pointMsg.setXValue(xVal);
		pointMsg.setYValue(yVal);
		return pointMsg;
	}

	public static ExtendedPointMessage createMousePointMessageRequest(short xVal, short yVal, int polygonId, byte polygonType) {
		ExtendedPointMessage pointMsg = new ExtendedPointMessage();
		pointMsg.setXValue(xVal);
		pointMsg.setYValue(yVal);
		pointMsg.setPolygon(polygonId, polygonType);
		return pointMsg;
	}
	
	public static FocusMessage createFocusMessageRequest(int polygonId) {
		FocusMessage focusMsg = new FocusMessage();
		focusMsg.setPolygonId(polygonId);
		return focusMsg;
	}

	public static BooleanMessage createBooleanMessageRequest(boolean boolVal) {
		BooleanMessage boolMsg = new BooleanMessage();
		boolMsg.setBoolValue(boolVal);
		return boolMsg;
	}

	public static StringMessage createStringMessageRequest(String message) {
		StringMessage strMsg = new StringMessage();
		strMsg.setString(message);
		return strMsg;
	}

	public static StreamingCommandMessage createStreamingCommandMessageRequest(
			short command, short status) {
		StreamingCommandMessage message = new StreamingCommandMessage();
		message.setCommand(command);
		// The status argument is stored as the message's error code.
		message.setErrorCode(status);
		return message;
	}

	public static StreamingCommandMessage createStreamingCommandMessageRequest(
			short command, String message) {
		StreamingCommandMessage strCommandMessage = new StreamingCommandMessage();
		strCommandMessage.setCommand(command);

		StringMessage strMessage = new StringMessage();
		strMessage.setString(message);
		// The text travels as a StringMessage in the params slot, not as a plain string.
		strCommandMessage.setParams(strMessage);

		return strCommandMessage;
	}

	public static CatalogCommandMessage createCatalogCommandMessage(
			short command) {
		// Passing null means no params are attached.
		return createCatalogCommandMessage(command, null);
	}

	public static CatalogCommandMessage createCatalogCommandMessage(
			short command, String extraParam) {
		CatalogCommandMessage message = new CatalogCommandMessage();
		message.setCommand(command);

		// Params are set only for a non-null extra parameter, so an empty string still produces a
		// params entry.
		if (extraParam != null) {
			StringMessage extraMessage = new StringMessage();
			extraMessage.setString(extraParam);
			message.setParams(extraMessage);
		}

		return message;
	}

	public static PageStateMessage createPageStatMessageRequest(byte pageState,
			short zoomLevel, short minZoomLevel, short maxZoomLevel,
			short docPageWidth, short docPageHeight, short currentTitleWidth,
			short currentTitleHeight, short desktopTileWidth,
			short desktopTileHeight, short thumbnailTileWidth,
			short thumbnailTileHeight, short viewPortPositionX,
			short viewPortPositionY, long timeStamp) {

		PageStateMessage pageStat = new PageStateMessage();
		pageStat.setState(pageState);
		pageStat.setZoom(zoomLevel);
		pageStat.setZoomMin(minZoomLevel);
		pageStat.setZoomMax(maxZoomLevel);
		pageStat.setDocPageWidth(docPageWidth);
		pageStat.setDocPageHeight(docPageHeight);
		pageStat.setCurrentTitleWidth(currentTitleWidth);
		pageStat.setCurrentTitleHeight(currentTitleHeight);
		pageStat.setDesktopTileWidth(desktopTileWidth);
		pageStat.setDesktopTileHeight(desktopTileHeight);
		pageStat.setThumbnailTileWidth(thumbnailTileWidth);
		pageStat.setThumbnailTileHeight(thumbnailTileHeight);
		pageStat.setViewPortX(viewPortPositionX);
		pageStat.setViewPortY(viewPortPositionY);
		// All fields are copied as given; no range or consistency checks are made.
		pageStat.setTimestamp(timeStamp);

		return pageStat;
	}

	public static GotoUrlMessage createGotoUrlRequest(String url) {
		return new GotoUrlMessage(url);
	}

	public static NetworkMessage createRtspEndMessage(short rtspEndFrom) {
		return new RtspEndMessage(rtspEndFrom);
	}

	public static LogMessage createLogMessage(int bitflags, short level, String logMsg) {

		LogMessage logMessage = new LogMessage();
		logMessage.setBitFlags(bitflags);
		logMessage.setLogLevel(level);
		logMessage.setLogMessage(logMsg);
		return logMessage;
	}
}
