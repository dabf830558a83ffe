/*
 * Turns a media-list XML response into one shared, static XMLGettersSettersMediaList whose
 * per-field setters each add an entry to that field's list. startElement clears the text buffer
 * and, on QDocRoot, creates a fresh result object; characters accumulates text; endElement routes
 * the buffered text to the setter named by the closing element. Each closed data element
 * increments the entry count and pads every field that the entry lacked, which keeps all field
 * lists the same length, so index i in each list describes the i-th entry. Because the result
 * lives in a static field, every handler instance writes to the same object.
 */
package com.zendavel.qdk.qtshttpapi.musicstation.xmlhandler;

import com.zendavel.qdk.qtshttpapi.musicstation.xmlgetterssetters.XMLGettersSettersMediaList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandlerMediaList extends DefaultHandler
{
    /**
     * Shared by all instances; setXMLData lets a caller replace or clear it, and parsing a new
     * QDocRoot overwrites it.
     */
    public static XMLGettersSettersMediaList data = null;
    String elementValue = null;
    /**
     * Holds the text seen since the most recent start tag; SAX may deliver one text node in
     * several characters calls, hence appending rather than assigning.
     */
    StringBuffer sb = new StringBuffer();
    
    /**
     * Returns null when no QDocRoot has been parsed and nothing was set; otherwise it pads once
     * more, which changes nothing if every list already matches the count.
     */
    public static XMLGettersSettersMediaList getXMLData(){
		if(data != null)
		{
			fillEmptyString();
		}
    	return data;
    }
    
	public static void setXMLData(XMLGettersSettersMediaList value){
		data = value;
	}
	
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
    	// Clearing at every start tag means that, for a leaf element, the buffer holds exactly its
    	// own text by the time its end tag arrives.
    	sb.delete(0, sb.length());
    	// Unlike the case-insensitive matching in endElement, this comparison is case-sensitive.
    	if (localName.equals("QDocRoot"))
    	{
    		data = new XMLGettersSettersMediaList();
    	}
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException 
    {
    	// Elements that end before a QDocRoot start are ignored.
    	if(data !=null)
    	{
	        elementValue = sb.toString();
	        
	    	if(localName.equalsIgnoreCase("status"))
	    	{
	    		data.setStatus(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("TotalCounts"))
	    	{
	    		data.setTotalCounts(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("CurrPage"))
	    	{
	    		data.setCurrentPage(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("PageSize"))
	    	{
	    		data.setPageSize(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("data"))
	    	{
	    		// The count is raised before padding so it includes the entry just closed; a
	    		// missing field of that entry then gets its empty placeholder.
	    		data.increaseDataCount();
	    		fillEmptyString();
	    	}
	    	else if(localName.equalsIgnoreCase("Title"))
	    	{
	    		data.setTitle(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Artist"))
	    	{
	    		data.setArtist(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("FileName"))
	    	{
	    		data.setFileName(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("FileType"))
	    	{
	    		data.setFileType(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Extension"))
	    	{
	    		data.setExtension(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("audio_playtime"))
	    	{
	    		data.setAudioPlayTime(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("favorite"))
	    	{
	    		data.setFavorite(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Genre"))
	    	{
	    		data.setGenre(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("ImagePath"))
	    	{
	    		data.setImagePath(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("LinkID"))
	    	{
	    		data.setLinkID(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Path"))
	    	{
	    		data.setPath(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("SongID"))
	    	{
	    		data.setSongID(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Tracknumber"))
	    	{
	    		data.setTrackNumber(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Year"))
	    	{
	    		data.setYear(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("url"))
	    	{
	    		data.setURL(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Public"))
	    	{
	    		data.setPublicValue(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Albumartist"))
	    	{
	    		data.setAlbumArtist(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("UseCount"))
	    	{
	    		data.setUseCount(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("FilePath"))
	    	{
	    		data.setFilePath(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Formatid"))
	    	{
	    		data.setFormatID(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("MediaType"))
	    	{
	    		data.setMediaType(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("iOrderNr"))
	    	{
	    		data.setIOrderNr(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("did"))
	    	{
	    		data.setDid(elementValue);
	    	}
	    	else if(localName.equalsIgnoreCase("Rating"))
	    	{
	    		data.setRating(elementValue);
	    	}
	    	// Cleared so a stale value cannot leak into the next element.
	    	elementValue = "";
    	}
    }
    
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
    		// Collects text in the order it arrives; startElement is what clears it.
    		sb.append(ch, start, length);
    }
    
    // Pads every field list that is shorter than the data count with an empty entry
    private static void fillEmptyString()
    {
    	// Example: after the second data element, where the entry had no Genre, the count is 2 and
    	// the Genre list has size 1, so one "" is added, giving size 2.
    	int dataCount = data.getDataCount();
    	// Each check adds at most one entry, which is enough because padding runs at every data
    	// end, so a list can lag by at most one.
    	if(data.getTitle().size()<dataCount)
    	{
    		data.setTitle("");
    	}
    	if(data.getArtist().size()<dataCount)
    	{
    		data.setArtist("");
    	}
    	if(data.getFileName().size()<dataCount)
    	{
    		data.setFileName("");
    	}
    	if(data.getFileType().size()<dataCount)
    	{
    		data.setFileType("");
    	}
    	if(data.getExtension().size()<dataCount)
    	{
    		data.setExtension("");
    	}
    	if(data.getAudioPlayTime().size()<dataCount)
    	{
    		data.setAudioPlayTime("");
    	}
    	if(data.getFavorite().size()<dataCount)
    	{
    		data.setFavorite("");
    	}
    	if(data.getGenre().size()<dataCount)
    	{
    		data.setGenre("");
    	}
    	if(data.getImagePath().size()<dataCount)
    	{
    		data.setImagePath("");
    	}
    	if(data.getLinkID().size()<dataCount)
    	{
    		data.setLinkID("");
    	}
    	if(data.getPath().size()<dataCount)
    	{
    		data.setPath("");
    	}
    	if(data.getSongID().size()<dataCount)
    	{
    		data.setSongID("");
    	}
    	if(data.getTrackNumber().size()<dataCount)
    	{
    		data.setTrackNumber("");
    	}
    	if(data.getYear().size()<dataCount)
    	{
    		data.setYear("");
    	}
    	if(data.getURL().size()<dataCount)
    	{
    		data.setURL("");
    	}
    	if(data.getPublicValue().size()<dataCount)
    	{
    		data.setPublicValue("");
    	}
    	if(data.getAlbumArtist().size()<dataCount)
    	{
    		data.setAlbumArtist("");
    	}
    	if(data.getUseCount().size()<dataCount)
    	{
    		data.setUseCount("");
    	}
    	if(data.getFilePath().size()<dataCount)
    	{
    		data.setFilePath("");
    	}
    	if(data.getFormatId().size()<dataCount)
    	{
    		data.setFormatID("");
    	}
    	if(data.getMediaType().size()<dataCount)
    	{
    		data.setMediaType("");
    	}
    	if(data.getIOrderNr().size()<dataCount)
    	{
    		data.setIOrderNr("");
    	}
    	if(data.getDid().size()<dataCount)
    	{
    		data.setDid("");
    	}
    	if(data.getRating().size()<dataCount)
    	{
    		data.setRating("");
    	}
    }
}
