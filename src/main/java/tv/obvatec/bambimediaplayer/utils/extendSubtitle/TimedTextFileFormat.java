/*
 * Contract for a subtitle format: parse a stream into a TimedTextObject, or render one back out.
 */
package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

import java.io.IOException;
import java.io.InputStream;

public interface TimedTextFileFormat {
	
	 TimedTextObject parseFile(String fileName, InputStream is)  throws IOException, FatalParsingException;
	
	 public Object toFile(TimedTextObject tto);

}
