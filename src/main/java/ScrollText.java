/*
 * Wraps text into lines, groups them into pages, and reveals each page a few characters per frame.
 * wrapText fills segments with line char arrays and "@" separator markers, buildPages moves the
 * lines up to the next marker into pages, render draws them and advances the reveal, and handleKey
 * finishes, advances, steps back or resets. When showNames is false, consumed segments are
 * appended back to the end, so the text cycles and earlier pages can be restored by rotation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ScrollText
{
	//--------------------------------------------
	// digit read from a "/" header line
	int                  digit;

	Font                 font;
	String               names[];
	int                  nameIndex;
	int                  x, y, maxWidth, linesPerPage;

	boolean              showNames;

	boolean              ready;

	/**
	 * pages holds the lines now on screen; pageRanges[i] is {start offset, characters revealed so
	 * far, drawable count minus one}, and currentPage indexes the line being revealed, not a page.
	 */
	char[][]             pages;
	int[][]              pageRanges;
	int                  currentPage;

	//--------------------------------------------
	Vector               segments;

	// segment delimiter
	String               separator;

	// line height, total number of wrapped segments
	int                  lineHeight, elementCount;

	// page sizes, used to step back to earlier pages
	Vector pageSizes;
	/**
	 * Counts pages built while showNames is false; at 55, buildPages resets instead of building.
	 */
	int     pageIndex;
	// atPageEnd: true once the current page is fully shown
	boolean               dirty, atPageEnd;


	final int     keyUp, keyDown, keyLeft, keyRight, keyFire, keyStar, keyPound, keyClear, keySoftRight;



	//--------------------------------------------
	/**
	 * names - List of candidate names to display as speaker header, if applicable.
	 * 
	 * showNames -Indicate if the ScrollText is to show the names given in names above.
	 * 
	 */
	public ScrollText( String text,
			int x,
			int y,
			int width,
			int rows,
			Font f,
			boolean showNames,
			String names[] )	{
		this.elementCount = 0;
		separator = "@";
		pageSizes = new Vector();
		pageIndex = 0;
		dirty = false;
		atPageEnd = false;
		keyUp = -1;
		keyLeft = -3;
		keyRight = -4;
		keyDown = -2;
		keyFire = -5;
		keyStar = Canvas.KEY_STAR;
		keyClear = -16;
		keyPound = Canvas.KEY_POUND;
		keySoftRight = -10;
		this.names = names;
		this.x = x;
		this.y = y;
		maxWidth = width;
		linesPerPage = rows;
		font = f;
		lineHeight = 20;

		this.showNames = showNames;
		wrapText( text.toCharArray() );
	}

	//--------------------------------------------
	void wrapText( char[] chars )
	{
		int     breakChar, startCharWrap, lastIndex, linesOnPage, lineWidth;
		char[]  segment;
		pages = null;
		segments = new Vector();
		startCharWrap = 0;
		breakChar = 0;
		lastIndex = chars.length - 1;
		linesOnPage = 0;
		lineWidth = 0;

		while (true)
		{
			// breakChar is the length of the candidate line starting at startCharWrap, and its
			// pixel width decides the wrap, so lines break at any character rather than at spaces.
			lineWidth = font.charsWidth( chars , startCharWrap , breakChar );

			// An explicit '@' ends both the line and the page; the '@' itself is skipped and the
			// line count restarts.
			if (chars[startCharWrap + breakChar] == '@')
			{
				segment = new char[breakChar];
				System.arraycopy( chars , startCharWrap , segment , 0 , segment.length );
				segments.addElement( segment );
				segments.addElement( separator );
				startCharWrap += breakChar + 1;
				breakChar = 0;
				linesOnPage             = 0;
				if (startCharWrap + breakChar >= lastIndex)
				{
					elementCount = segments.size();
					ready               = true;
					buildPages();
					return;
				}
			}
			else if (lineWidth >= maxWidth)
			{
				// The candidate reached maxWidth, so its last character is dropped: with 10-pixel
				// characters and maxWidth 100, breakChar 10 measures 100 and a 9-character line is
				// kept.
				segment = new char[breakChar - 1];
				System.arraycopy( chars , startCharWrap , segment , 0 , segment.length );
				segments.addElement( segment );
				linesOnPage++;

				if (linesOnPage == linesPerPage)
				{
					segments.addElement( separator );
					linesOnPage = 0;
				}
				startCharWrap += breakChar - 1;
				breakChar = 0;
				if (startCharWrap + breakChar == lastIndex)
				{
					elementCount = segments.size();
					ready               = true;
					buildPages();
					return;
				}
			}
			else if (startCharWrap + breakChar == lastIndex)
			{
				segment = new char[breakChar + 1];
				System.arraycopy( chars , startCharWrap , segment , 0 , segment.length );
				segments.addElement( segment );
				segments.addElement( separator );
				elementCount = segments.size();
				ready               = true;
				buildPages();
				return;
			}
			breakChar++;
		}
	}

	//--------------------------------------------
	// sets up for new elements in segments
	void buildPages()	{
		pages = null ;

		if ((showNames == false) && (pageIndex == 55))
		{
			reset();
			return;
		}
		if (segments.size() > 0)
		{
			// indexOf matches only the separator String, never a line array, so segIndex is the
			// number of lines on this page.
			int segIndex = segments.indexOf( separator );

			if (showNames == false)
			{
				// The page's element count, separator included, is kept as a string so handleKey
				// can rotate exactly that many elements back.
				pageSizes.addElement(""+(segIndex + 1));
				pageIndex++;
				dirty = true;
			}
			pages = new char[segIndex][];
			pageRanges = new int[segIndex][3];

			for (int i = 0; i < segIndex; i++)
			{
				pages[i] = (char[]) segments.firstElement();
				if (showNames == false) segments.addElement( pages[i] );
				segments.removeElementAt( 0 );
				pageRanges[i][0] = 0;
				pageRanges[i][1] = 0;
				pageRanges[i][2] = pages[i].length - 1;

				// A header line such as "/B2..." gives nameIndex 1 and digit 2, and its first
				// three characters are hidden from drawing.
				if ((i == 0) && (pages[i].length > 0) && (pages[i][0] == '/'))
				{
					nameIndex = pages[i][1] - 'A';
					digit = pages[i][2] - '0';
					pageRanges[i][0] = 3;
					pageRanges[i][2] -= 3;
				}
			}
			if (showNames == false) segments.addElement( segments.firstElement() );
			segments.removeElementAt( 0 );
			currentPage = 0;
		}
		else
		{
			reset();
		}
	}

	//--------------------------------------------
	void reset()
	{
		segments = null;
		pageRanges = null;
		ready = false;
	}

	//--------------------------------------------
	void advance()	{
		int i, numPages;
		if ( ready == false ) return;

		numPages = pages.length;
		// While the last line is still being revealed, a press shows the whole page at once; the
		// next press builds the following page.
		if (pageRanges[numPages - 1][1] <= pageRanges[numPages - 1][2])    // last line not fully shown yet
		{
			for (i = 0; i < numPages; i++) pageRanges[i][1] = pageRanges[i][2] + 1;
			currentPage = numPages - 1;
		}
		else {
			buildPages();
		}
	}

	//--------------------------------------------
	public void render( Graphics g )
	{
		if (ready == true)
		{
			if (showNames)
			{
				g.setColor( 0xFFFFFF );
				g.drawString( names[nameIndex] , x + 28 , y - 26 , Graphics.TOP | Graphics.HCENTER );
			}
			g.setColor( 0x995156 );
			for (int i = 0; i < pages.length; i++)
			{
				g.drawChars( pages[i] , pageRanges[i][0] , pageRanges[i][1] , x , y + i * lineHeight , Graphics.TOP | Graphics.LEFT );
			}   
			// Each call reveals four more characters of the current line, clamped to its drawable
			// count; a full line moves on to the next, and a full last line sets atPageEnd.
			if (pageRanges[currentPage][1] <= pageRanges[currentPage][2])
			{
				atPageEnd = false;
				pageRanges[currentPage][1] += 4;
				if (pageRanges[currentPage][1] > pageRanges[currentPage][2]) pageRanges[currentPage][1] = pageRanges[currentPage][2] + 1;
			}
			else {
				if (currentPage < pages.length - 1)
				{
					currentPage++;
				}
				else {
					if (pageRanges[currentPage][1] > pageRanges[currentPage][2]) atPageEnd = true;
				}
			}
		}
	}

	//--------------------------------------------
	public void handleKey( int key )
	{
		int i;

		switch (key)
		{
		case -5:   // fire
		case -4:   // right
		case Canvas.KEY_NUM5:
			advance(); 
			break;

		case -3:   // left
		case Canvas.KEY_NUM4: 
			// Stepping back needs cycling text, a fully shown page and at least two recorded page
			// sizes.
			if ((showNames == false) && (pageSizes.size() > 1) && (atPageEnd == true))
			{
				int lastSize,previousSize;

				lastSize = Integer.parseInt(pageSizes.lastElement().toString());
				pageSizes.removeElementAt(pageSizes.size() - 1);
				previousSize = Integer.parseInt(pageSizes.lastElement().toString());
				pageSizes.removeElementAt(pageSizes.size() - 1);
				pageIndex -= 2;
				// The previous and current pages are the last elements of segments; with sizes 4
				// and 3, the last 7 elements move, in order, to the front while the rest shift
				// right.
				int rotateCount = lastSize + previousSize;
				Object swap[] = new Object[rotateCount];   // new page buffer
				for (i = elementCount - 1; i >= 0; i--)
				{
					if ((elementCount - 1 - i) < rotateCount)
					{
						swap[elementCount - 1 - i] = segments.elementAt(i);   // take the last rotateCount segments into swap
					}
					else {
						segments.setElementAt(segments.elementAt(i),i + rotateCount);
					}
				}
				for (i = 0; i < rotateCount; i++) segments.setElementAt(swap[i],rotateCount - 1 - i);   // copy back from swap into beginning of segments
				// The page is complete, so advance calls buildPages, which rebuilds the previous
				// page and records its size again.
				advance();
			}
			break;

		case Canvas.KEY_POUND:
			reset(); break;
		}
	}

}
