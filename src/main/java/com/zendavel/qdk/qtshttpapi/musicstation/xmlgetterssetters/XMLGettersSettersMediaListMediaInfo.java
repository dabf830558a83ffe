/*
 * Collects a paged media-list response into header strings and a list of MediaInfo objects, driven
 * by the start and end callbacks of the parser interface it implements. Each start callback
 * carries an element name and value: the header elements status, TotalCounts, CurrPage and
 * PageSize fill string fields, a data start creates a fresh MediaInfo, and later field elements
 * set properties on that current entry. When data closes, the entry is appended to the list, so
 * field elements must come between a data start and its end. The getters expose the results once
 * parsing is done.
 */
package com.zendavel.qdk.qtshttpapi.musicstation.xmlgetterssetters;

import com.zendavel.qdk.qtshttpapi.musicstation.MediaInfo;
import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;

import java.util.ArrayList;

public class XMLGettersSettersMediaListMediaInfo implements QCL_BaseSaxXMLParser
{
	/**
	 * Header fields start as empty strings, so a getter returns "" when its element never appeared
	 * in the response.
	 */
	private String status = "";
	private String totalCounts = "";
	private String currentPage = "";
	private String pageSize = "";
	private ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
	/**
	 * The entry currently being filled; it is replaced at each data start, so field values always
	 * land on the most recently opened data element.
	 */
	private MediaInfo mediaInfo = null;
	
	@Override
	public void parserStartElement(String uri, String localName, String qName, String elementValue) {
		// Names match case-insensitively and the first matching branch wins; any element name not
		// listed here is ignored.
		if(localName.equalsIgnoreCase("status"))
		{
			status = elementValue;
		}
		else if(localName.equalsIgnoreCase("TotalCounts"))
		{
			totalCounts = elementValue;
		}
		else if(localName.equalsIgnoreCase("CurrPage"))
		{
			currentPage = elementValue;
		}
		else if(localName.equalsIgnoreCase("PageSize"))
		{
			 pageSize = elementValue;
		}
		else if(localName.equalsIgnoreCase("data"))
		{
			// The previous entry was already added to the list at its own data end tag, so
			// replacing the reference here loses nothing.
			mediaInfo = new MediaInfo();
		}
		else if(localName.equalsIgnoreCase("Title"))
		{
			// This and every branch below dereference mediaInfo, which is still null if a field
			// element arrives before the first data start.
			mediaInfo.setTitle(elementValue);
		}
		else if(localName.equalsIgnoreCase("Artist"))
		{
			mediaInfo.setArtist(elementValue);
		}
		else if(localName.equalsIgnoreCase("FileName"))
		{
			mediaInfo.setFileName(elementValue);
		}
		else if(localName.equalsIgnoreCase("FileType"))
		{
			mediaInfo.setFileType(elementValue);
		}
		else if(localName.equalsIgnoreCase("Extension"))
		{
			mediaInfo.setExtension(elementValue);
		}
		else if(localName.equalsIgnoreCase("audio_playtime"))
		{
			mediaInfo.setAudioPlayTime(elementValue);
		}
		else if(localName.equalsIgnoreCase("favorite"))
		{
			mediaInfo.setFavorite(elementValue);
		}
		else if(localName.equalsIgnoreCase("Genre"))
		{
			mediaInfo.setGenre(elementValue);
		}
		else if(localName.equalsIgnoreCase("ImagePath"))
		{
			mediaInfo.setImagePath(elementValue);
		}
		else if(localName.equalsIgnoreCase("LinkID"))
		{
			mediaInfo.setLinkID(elementValue);
		}
		else if(localName.equalsIgnoreCase("SongID"))
		{
			mediaInfo.setSongID(elementValue);
		}
		else if(localName.equalsIgnoreCase("Tracknumber"))
		{
			mediaInfo.setTrackNumber(elementValue);
		}
		else if(localName.equalsIgnoreCase("Year"))
		{
			mediaInfo.setYear(elementValue);
		}
		else if(localName.equalsIgnoreCase("Albumartist"))
		{
			mediaInfo.setAlbumArtist(elementValue);
		}
		else if(localName.equalsIgnoreCase("UseCount"))
		{
			mediaInfo.setUseCount(elementValue);
		}
		else if(localName.equalsIgnoreCase("FilePath"))
		{
			mediaInfo.setFilePath(elementValue);
		}
		else if(localName.equalsIgnoreCase("Formatid"))
		{
			mediaInfo.setFormatId(elementValue);
		}
		else if(localName.equalsIgnoreCase("MediaType"))
		{
			mediaInfo.setMediaType(elementValue);
		}
		else if(localName.equalsIgnoreCase("iOrderNr"))
		{
			mediaInfo.setiOrderNr(elementValue);
		}
		else if(localName.equalsIgnoreCase("did"))
		{
			mediaInfo.setDid(elementValue);
		}
		else if(localName.equalsIgnoreCase("Rating"))
		{
			mediaInfo.setRating(elementValue);
		}
		else if(localName.equalsIgnoreCase("Disc"))
		{
			mediaInfo.setDisc(elementValue);
		}
	}

	@Override
	public void parserEndElement(String uri, String localName, String qName, String elementValue) {
		// Appends the entry built since the matching data start, so the list keeps the entries in
		// document order.
		if(localName.equalsIgnoreCase("data"))
		{
			mediaList.add(mediaInfo);
		}
	}

	public String getStatus() {
		return status;
	}

	public String getTotalCounts() {
		return totalCounts;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public String getPageSize() {
		return pageSize;
	}

	public ArrayList<MediaInfo> getMediaList() {
		// Returns the list field itself, so changes made by the caller show up in this object.
		return mediaList;
	}

}
