/*
 * Connects the toolbar controls inherited from StyleTextEditorUI to an HTML text pane so that
 * users can style text. The constructor builds the font and size lists, their combo models and
 * reverse index maps, and then attaches the listeners. When the caret moves, updateStyleUIForPos
 * copies the style at the caret into the toolbar while ignoreEvents is set, so the perform methods
 * skip their work instead of writing those values back. When the user clicks a control, a perform
 * method widens an empty selection to the word around the caret and merges one attribute set into
 * the character or paragraph attributes. setText and initTextPane both wrap content in the HTML
 * template built by createBaseHTML.
 */
package de.renvofen.commons.ui;

import de.renvofen.commons.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * 
 * <p>
 * An UI component to display a WYSIWYG-editor with common styling options such
 * as making text <b>bold</b>, <i>italic</i>,
 * <span style="text-decoration:underline">underlined</span>,
 * <span style="text-decoration:line-through">strike-through</span>, font family
 * and font size, text color and text background color, text alignment, and
 * creation of ordered/unordered HTML-lists.
 * </p>
 * <p>
 * Which options are selectable can be declared by the following constants:
 * <table border="1" summary="The constants for setting which styled options are selectable by the user">
 * <tbody>
 * <tr>
 * <th>Constant</th><th>Scope</th>
 * </tr>
 * <tr>
 * <td>STYLE_BASE</td><td>Selectable options are: make selected text bold, italic, underlined or strike-through</td>
 * </tr>
 * <tr>
 * <td>STYLE_LISTS</td><td>Enables creation of ordered/unordered lists</td>
 * </tr>
 * <tr>
 * <td>STYLE_ORIENTATION</td><td>Enables text alignment (left, center, right, justify)</td>
 * </tr>
 * <tr>
 * <td>STYLE_FONT</td><td>Enables changing the currently used font for text</td>
 * </tr>
 * <tr>
 * <td>STYLE_COLOR</td><td>Enables changing the text and the text background color</td>
 * </tr>
 * </tbody>
 * </table>
 * The constants may be OR'ed and passed to <code>setAllowedStyles(int)</code>.
 * </p>
 */
public class StyleTextEditor extends StyleTextEditorUI {


// Constants
	/**
	 * Display available basic text formatting options, i.e. set text to be bold, italic, underlined or strike-through
	 */
	public static final int STYLE_BASE		= 1;
	
	/**
	 * Display available formatting options for creating ordered/unordered HTML-lists
	 */
	public static final int STYLE_LISTS     = 2;

	/**
	 * Display available formatting options for text alignment (left, center, right, justified)
	 */
	public static final int STYLE_ORIENTATION = 4;
	
	/**
	 * Display available formatting options for textual fonts
	 */
	public static final int STYLE_FONT		= 8;
	
	/**
	 * Display available formatting options for textual and background colors
	 */
	public static final int STYLE_COLOR		= 16;
	
	
// Class Variables
	private static String[] defaultFontNames = {"Arial", "Comic Sans MS", "Courier New", "Georgia", 
		"Lucida Sans", "Thaoma", "Times New Roman", "Trebuchet MS", "Verdana"};
	
	/**
	 * Offered sizes; init adds the text pane's own size when it is missing, so this array is never
	 * changed.
	 */
	private static Integer[] defaultFontSizes = {8, 10, 12, 16, 18, 20, 22, 24, 26, 28, 30};
	
	/**
	 * Filled once by the static block from defaultFontNames; this class reads only the name and
	 * family of these fonts, never their size.
	 */
	private static Font[] defaultFonts;
	
	
// Instance Variables
	private boolean						ignoreEvents  = false;
	/**
	 * Default fonts plus, if needed, the pane font, sorted by name; the order matches the
	 * fontNames combo model exactly.
	 */
	private Font[]                      ourFonts;
	private Integer[]                   ourFontSizes;
	/**
	 * Reverse lookup from font name to combo index, used when the caret moves; if two fonts had
	 * the same name, the later index would win.
	 */
	private Map<String, Integer>		fontNameBoxIndex = new HashMap<String, Integer>();
	/**
	 * Reverse lookup from size to combo index; the keys are boxed Integer values, so int lookups
	 * autobox to match.
	 */
	private Map<Integer, Integer>		fontSizeBoxIndex = new HashMap<Integer, Integer>();
	
	
// static constructor 
	static {
		// The point size 14 is fixed here and plays no part in the lookups, which match by name
		// only.
		List<Font> loadedFonts = new ArrayList<Font>();
		for ( String name : defaultFontNames ) {
			Font font = new Font( name, Font.PLAIN, 14 );
			loadedFonts.add( font );
		}
		defaultFonts = loadedFonts.toArray( new Font[0] );
	}
	
	
// constructor
	public StyleTextEditor() {
		this.init();
	}
	
	
	private void init() {
		// Must run first: it switches the pane to HTML, which installs the HTMLEditorKit and
		// HTMLDocument that all later casts rely on.
		this.initTextPane();
		Font defaultFont = this.textPane.getFont();
		List<Font> fontList = new ArrayList<Font>();
		boolean fontInList = false;
		for ( Font font : defaultFonts ) {
			// Every default font is added; the flag only records whether the pane's font name is
			// already present, so no name appears twice.
			if ( fontInList == false && font.getName().equals( defaultFont.getName() ) ) {
				fontInList = true;
			}
			fontList.add( font );
		}
		if ( fontInList == false ) {
			// For example, a pane font named Dialog is not among the nine defaults, so it is
			// appended and the list grows to ten before sorting.
			fontList.add( defaultFont );
		}
		
		// The sort must come before the index maps are filled, because those maps record positions
		// in the sorted array.
		Collections.sort( fontList, new Comparator<Font>() {
			@Override
            public int compare(Font o1, Font o2) {
	            return o1.getName().compareTo(o2.getName());
            }
		} );
		
		this.ourFonts = fontList.toArray( new Font[0] );

		// Same scheme as for fonts: a default size of 13 gives 8, 10, 12, 13, 16 and so on (twelve
		// entries), while 12 would leave the list at eleven.
		int defaultSize = this.textPane.getFont().getSize();
		List<Integer> sizeList = new ArrayList<Integer>();
		boolean sizeInList = false;
		for ( Integer size: defaultFontSizes ) {
			if ( sizeInList == false && size.intValue() == defaultSize ) {
				sizeInList = true;
			}
			sizeList.add( size );
		}
		if ( sizeInList == false ) {
			sizeList.add( defaultSize );
		}
		Collections.sort( sizeList );
		this.ourFontSizes = sizeList.toArray( new Integer[0] );
		
		DefaultComboBoxModel<Font> fontNamesModel = new DefaultComboBoxModel<Font>( this.ourFonts );
		this.fontNames.setModel( fontNamesModel );
		this.fontNames.setRenderer( new FontNameCellRenderer() );
		DefaultComboBoxModel<Integer> fontSizesModel = new DefaultComboBoxModel<Integer>( this.ourFontSizes );
		this.fontSizes.setRenderer( new FontSizeCellRenderer() );
		this.fontSizes.setModel( fontSizesModel );
		
		// Built from the final arrays so each index equals the item's position in its combo model.
		for ( int i=0; i < this.ourFonts.length; i++ ) {
			this.fontNameBoxIndex.put( this.ourFonts[i].getName(), i);
		}
		for ( int i=0; i < this.ourFontSizes.length; i++ ) {
			this.fontSizeBoxIndex.put( this.ourFontSizes[i], i);
		}
        // Syncs the toolbar with the start of the document before any listener is attached, so
        // these selections cannot style anything.
        this.updateStyleUIForPos( 0 );
		
		// Every caret move, whether by typing, clicking or arrow keys, refreshes the toolbar
		// state.
		this.textPane.addCaretListener( new CaretListener() {
			@Override
            public void caretUpdate( CaretEvent e ) {
				StyleTextEditor.this.updateUIOnCaretPosition( e );
            }
		} );

		ActionListener basicStyleListener = new ActionListener() {
			@Override
            public void actionPerformed( ActionEvent e ) {
				StyleTextEditor.this.performBasicStyle( e );
            } 
		};
		ItemListener fontChangeListener = new ItemListener() {
			@Override
            public void itemStateChanged( ItemEvent e ) {
				StyleTextEditor.this.performFontChanges( e );
            }
		};
		ActionListener colorListener = new ActionListener() {
			@Override
            public void actionPerformed( ActionEvent e ) {
				StyleTextEditor.this.performColorStyles( e );
            } 
		};
		ActionListener clearFormatListener = new ActionListener() {
			@Override
            public void actionPerformed( ActionEvent e ) {
				StyleTextEditor.this.performClearFormat( e );
            } 
		};
		ActionListener textAlignListener = new ActionListener() {
			@Override
            public void actionPerformed( ActionEvent e ) {
				StyleTextEditor.this.performTextAlignment( e );
            } 
		};
		
		// Each group of controls shares one listener; the handler tells the controls apart by
		// comparing e.getSource() with the fields.
		this.bold.addActionListener( basicStyleListener );
		this.italic.addActionListener( basicStyleListener );
		this.underline.addActionListener( basicStyleListener );
		this.strikethrough.addActionListener( basicStyleListener );
		// performFontChanges does not check whether the item was selected or deselected; it always
		// reads the combo's current selection.
		this.fontNames.addItemListener( fontChangeListener );
		this.fontSizes.addItemListener( fontChangeListener );
		this.fontColor.addActionListener( colorListener );
		this.backgroundColor.addActionListener( colorListener );
		this.clearFormat.addActionListener( clearFormatListener );
		this.alignLeft.addActionListener( textAlignListener );
		this.alignCenter.addActionListener( textAlignListener );
		this.alignRight.addActionListener( textAlignListener );
		this.alignJustified.addActionListener( textAlignListener );

		// Shift+Enter inserts a line break instead of a new paragraph
		this.textPane.addKeyListener( new KeyAdapter() {
			@Override
            public void keyTyped( KeyEvent e ) {
				// The first test requires Shift, and the second requires that no modifier other
				// than Shift be down; Enter arrives here as the character '\n'.
				if ( ( e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == KeyEvent.SHIFT_DOWN_MASK &&
						( e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == e.getModifiersEx() &&
						e.getKeyChar() == '\n' ) {
					try {
						HTMLEditorKit htmlEditor = ( HTMLEditorKit )StyleTextEditor.this.textPane.getEditorKit();
						HTMLDocument htmlDoc = ( HTMLDocument )StyleTextEditor.this.textPane.getDocument();
						// The body element is found by scanning the children of the first root for
						// the BODY tag name.
						Element[] roots = htmlDoc.getRootElements();
						Element body = null;
						System.out.println( roots[0].getElementCount() );
						for ( int i = 0; i < roots[0].getElementCount(); i++ ) {
							Element element = roots[0].getElement( i );
							if ( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
								body = element;
								break;
							}
						}
						int offset = StyleTextEditor.this.textPane.getCaretPosition();
						// At or before the body's start offset, the break is placed as the body's
						// first child; otherwise insertHTML adds a BR at the caret with no tags
						// popped or pushed.
						if ( offset <= body.getStartOffset() ) {
							htmlDoc.insertAfterStart( body, "<br />" );
						} else { 
							htmlEditor.insertHTML( htmlDoc, offset, "<br />", 0, 0, HTML.Tag.BR );
						}
						// Moves the caret past the single character that the break occupies.
						StyleTextEditor.this.textPane.setCaretPosition( offset + 1 );
					} catch ( BadLocationException e1 ) {
						e1.printStackTrace();
					} catch ( IOException e1 ) {
						e1.printStackTrace();
					}
				}
            }
		} );
		this.textPane.requestFocusInWindow();
	}
	
	
	/**
	 * Clears the toolbar and adds the chosen groups in a fixed order. For example, STYLE_BASE |
	 * STYLE_COLOR (17) gives the four basic buttons, a separator, the two color buttons and clear
	 * format. Clear format and its trailing separator are added whatever flags are passed.
	 */
	public void setAllowedStyles( int styles ) {
		this.toolBar.removeAll();
		if ( ( styles & STYLE_BASE ) == STYLE_BASE ) {
			this.toolBar.add( this.bold );
			this.toolBar.add( this.italic );
			this.toolBar.add( this.underline );
			this.toolBar.add( this.strikethrough );
			this.toolBar.addSeparator();
		}
		if ( ( styles & STYLE_LISTS ) == STYLE_LISTS ) {
			this.toolBar.add( this.orderedList );
			this.toolBar.add( this.unorderedList );
			this.toolBar.addSeparator();
		}
		if ( ( styles & STYLE_ORIENTATION ) == STYLE_ORIENTATION ) {
			this.toolBar.add( this.alignLeft );
			this.toolBar.add( this.alignCenter );
			this.toolBar.add( this.alignRight );
			this.toolBar.add( this.alignJustified );
			this.toolBar.addSeparator();
		}
		if ( ( styles & STYLE_FONT ) == STYLE_FONT ) {
			this.toolBar.add( this.fontNames );
			this.toolBar.add( this.fontSizes );
			this.toolBar.addSeparator();
		}
		if ( ( styles & STYLE_COLOR ) == STYLE_COLOR ) {
			this.toolBar.add( this.fontColor );
			this.toolBar.add( this.backgroundColor );
		}
		this.toolBar.add( this.clearFormat );
		this.toolBar.addSeparator();
	}

	
	private void initTextPane() {
		// Setting the content type installs the HTML editor kit, so the cast on the next line
		// holds.
		this.textPane.setContentType( "text/html" );
		( ( HTMLEditorKit )this.textPane.getEditorKit() ).setDefaultCursor( new Cursor( Cursor.TEXT_CURSOR ) );
		// Starts with an empty body by filling the template's content placeholder with nothing.
		String base = this.createBaseHTML().replace( "%%CONTENT%%", "" );
		this.textPane.setText( base );		
	}
	
	
	/**
	 * Returns the template with the pane's font written into its CSS; if the resource cannot be
	 * read, the minimal document assigned first is returned.
	 */
	private String createBaseHTML() {
		String base = "<html><head></head><body></body></html>";
		try {
			base = Utils.getResourceStringContent( "/res/styleTextEditorTemplate.html" );
			// For a pane font of family Dialog and size 12, this yields "font-family:
			// Dialog;font-size: 12;", which replaces the marker comment in the template.
			String ownStyles = "font-family: " + this.textPane.getFont().getFamily() + ";" 
					+ "font-size: " + this.textPane.getFont().getSize() + ";" ;
			base = base.replace( "/* [CSS-PROGRAM-BODY] */", ownStyles );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return base;
	}
	
	
	private void updateUIOnCaretPosition( CaretEvent e ) {
		// The dot is the caret's moving end, so for a selection this is where the drag ended.
		int pos = e.getDot();
		this.updateStyleUIForPos( pos );
	}
	
	
	/**
	 * The given text is inserted as-is in place of the template placeholder, so any HTML tags in
	 * it become markup.
	 */
	public void setText( String text ) {
		String base = this.createBaseHTML().replace( "%%CONTENT%%", text );
		this.textPane.setText( base );
	}
	
	
	// Reflects the style of the character before the given position in the toolbar
	private void updateStyleUIForPos( int pos ) {
		try {
			// Setting buttons and combo indices below can fire their listeners; while this flag is
			// true the perform methods return at once, and the finally block always clears it,
			// even after an exception.
			this.ignoreEvents = true;
			// The style shown is that of the character before the caret, so a caret at 5 reads
			// offset 4; offset 0 is used for both 0 and 1.
			if ( --pos < 0 ) {
				pos = 0;
			}
			DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
			Element characterElement = doc.getCharacterElement( pos );
			Element paragraphElement = doc.getParagraphElement( pos );
			AttributeSet characterAttributes = characterElement.getAttributes();
			AttributeSet paragraphAttributes = paragraphElement.getAttributes();
			this.bold.setSelected( characterAttributes.containsAttribute( StyleConstants.Bold, true ) );
			this.italic.setSelected( characterAttributes.containsAttribute( StyleConstants.Italic, true ) );
			this.underline.setSelected( characterAttributes.containsAttribute( StyleConstants.Underline, true ) );
			this.strikethrough.setSelected( characterAttributes.containsAttribute( StyleConstants.StrikeThrough, true ) );
			// Only the button for the found alignment is set; an alignment value outside these
			// four cases leaves the buttons unchanged.
			switch ( StyleConstants.getAlignment( paragraphAttributes ) ) {
			case StyleConstants.ALIGN_LEFT :
				this.alignLeft.setSelected( true );
				break;
			case StyleConstants.ALIGN_CENTER :
				this.alignCenter.setSelected( true );
				break;
			case StyleConstants.ALIGN_RIGHT :
				this.alignRight.setSelected( true );
				break;
			case StyleConstants.ALIGN_JUSTIFIED :
				this.alignJustified.setSelected( true );
				break;
            }
			// Resolves the character attributes to a concrete font; a name missing from the map
			// selects index 0, the first font alphabetically.
			Font font = doc.getFont( characterAttributes );
			Integer index = this.fontNameBoxIndex.get( font.getName() );
			if ( index == null ) {
				index = 0;
			}
			this.fontNames.setSelectedIndex( index );
			// Sizes not on the list, such as 15, likewise select index 0, the smallest size.
			index = this.fontSizeBoxIndex.get( font.getSize() );
			if ( index == null ) {
				index = 0;
			}
			this.fontSizes.setSelectedIndex( index );
		} finally {
			this.ignoreEvents = false;
		}
	}
	
	
	// Without a selection, the word around the caret is selected
	private Selection expandSelectionAndNormalize() {
		// Returns the selection ordered so that start is at most end; with no selection, it
		// expands to the run of non-whitespace around the caret.
		Selection s = new Selection();
		DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
		int start = this.textPane.getSelectionStart();
		int end = this.textPane.getSelectionEnd();
		if ( end < start ) {
			int tmp = start;
			start = end;
			end = tmp;
		}
		if ( start == end ) {
			try {
				// Walks left from the caret's own character while it is non-whitespace, then steps
				// back onto the first character of the word. In "ab cd" with the caret at 4, start
				// falls to 2 (the space) and ends at 3.
				while ( start >= 0 && doc.getText( start, 1 ).matches( "\\S" ) ) {
					start--;
				}
				start++;
				// Walks right to the first whitespace or the end, so in the same example end moves
				// from 4 to 5 and the range covers "cd". A caret between whitespace gives an empty
				// range.
				while ( end < doc.getLength() && doc.getText( end, 1 ).matches( "\\S" ) ) {
					end++;
				}
            } catch ( BadLocationException e1 ) {
	            // If getText fails, the bounds reached so far are used as they are.
	            e1.printStackTrace();
            }
		}
		s.setStart( start );
		s.setEnd( end );
		return s;
	}
	
	
	/**
	 * Toggles one basic style over the normalized range, using the range's first character to
	 * decide the direction.
	 */
	private void performBasicStyle( ActionEvent e ) {
		if ( this.ignoreEvents ) {
			return;
		}
		DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
		Selection sel = this.expandSelectionAndNormalize();
		int start = sel.getStart();
		int len = sel.getLength();
		Element elem = doc.getCharacterElement( start );
		SimpleAttributeSet att = new SimpleAttributeSet();
		if ( e.getSource() == this.bold ) {
			// If the first character is bold, the whole range becomes non-bold, even when later
			// characters in it are not bold; otherwise the whole range becomes bold.
			if ( elem.getAttributes().containsAttribute( StyleConstants.Bold, new Boolean( true ) ) ) {
				StyleConstants.setBold( att, false );
			} else {
				StyleConstants.setBold( att, true );
			}
		} else if ( e.getSource() == this.italic ) {
			if ( elem.getAttributes().containsAttribute( StyleConstants.Italic, new Boolean( true ) ) ) {
				StyleConstants.setItalic( att, false );
			} else {
				StyleConstants.setItalic( att, true );
			}
		} else if ( e.getSource() == this.underline ) {
			if ( elem.getAttributes().containsAttribute( StyleConstants.Underline, new Boolean( true ) ) ) {
				StyleConstants.setUnderline( att, false );
			} else {
				StyleConstants.setUnderline( att, true );
			}
		} else if ( e.getSource() == this.strikethrough ) {
			if ( elem.getAttributes().containsAttribute( StyleConstants.StrikeThrough, new Boolean( true ) ) ) {
				StyleConstants.setStrikeThrough( att, false );
			} else {
				StyleConstants.setStrikeThrough( att, true );
			}
		}
		// With replace set to false, only the single toggled attribute is merged, and the other
		// styling in the range stays.
		doc.setCharacterAttributes( start, len, att, false );
	}
	
	
	private void performFontChanges( ItemEvent e ) {
		if ( this.ignoreEvents ) {
			return;
		}
		DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
		Selection sel = this.expandSelectionAndNormalize();
		int start = sel.getStart();
		int len = sel.getLength();
		SimpleAttributeSet attr = new SimpleAttributeSet();
		if ( e.getSource() == this.fontNames ) {
			Font font = ( Font )this.fontNames.getSelectedItem();
			// The family, not the face name, is written, since the HTML style attribute holds a
			// family.
			StyleConstants.setFontFamily( attr, font.getFamily() );
		} else if ( e.getSource() == this.fontSizes ) {
			StyleConstants.setFontSize( attr, ( Integer )this.fontSizes.getSelectedItem() );
		}
		doc.setCharacterAttributes( start, len, attr, false );
	}
	
	
	// Shows a color palette and sets the chosen foreground or background color for the selected text
	private void performColorStyles( final ActionEvent e ) {
		if ( this.ignoreEvents ) {
			return;
		}
		final DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
		Selection sel = this.expandSelectionAndNormalize();
		// The range is fixed now, when the button is clicked, and used later when a color is
		// chosen in the popup.
		final int start = sel.getStart();
		final int len = sel.getLength();
		final JPopupMenu popup = new JPopupMenu();
		final PaletteChooserPanel panel = new PaletteChooserPanel();
		panel.setClickListener( new ActionListener() {
			@Override
            public void actionPerformed( ActionEvent chosenEvent ) {
				// Runs only when a palette color is clicked; the original button event e decides
				// whether the foreground or the background is set.
				Color color = panel.getChoosenColor();
				SimpleAttributeSet attr = new SimpleAttributeSet();
				if ( e.getSource() == StyleTextEditor.this.fontColor ) {
					StyleConstants.setForeground( attr, color );
				} else if ( e.getSource() == StyleTextEditor.this.backgroundColor ) {
					StyleConstants.setBackground( attr, color );
				}
				doc.setCharacterAttributes( start, len, attr, false );
				// Hides the popup after the color is applied, so each color choice needs a fresh
				// click on the button.
				popup.setVisible( false );
            }
			
		} );
		popup.add( panel );
		// Opens the palette at the top-left corner of the button that was clicked.
		popup.show( ( JComponent )e.getSource(), 0, 0 );
	}
	
	
	// Resets the selected text to the text pane's default format
	private void performClearFormat( ActionEvent e ) {
		if ( this.ignoreEvents ) {
			return;
		}
		Selection sel = this.expandSelectionAndNormalize();
		int start = sel.getStart();
		int len = sel.getLength();
		DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
		SimpleAttributeSet attr = new SimpleAttributeSet();
		// Explicit off values and the pane's own font and colors are merged over the range, so
		// these attributes are overwritten rather than removed.
		StyleConstants.setBold( attr, Boolean.FALSE );
		StyleConstants.setItalic( attr, Boolean.FALSE );
		StyleConstants.setUnderline( attr, Boolean.FALSE );
		StyleConstants.setStrikeThrough( attr, Boolean.FALSE );
		StyleConstants.setFontFamily( attr, this.textPane.getFont().getFamily() );
		StyleConstants.setFontSize( attr, this.textPane.getFont().getSize() );
		StyleConstants.setForeground( attr, this.textPane.getForeground() );
		StyleConstants.setBackground( attr, this.textPane.getBackground() );
		doc.setCharacterAttributes( start, len, attr, false );
		// Attribute changes do not move the caret, so no caret event fires; the toolbar is
		// refreshed here instead.
		this.updateStyleUIForPos( start );
	}
	
	
	// Aligns the paragraph at the start of the selection
	private void performTextAlignment( ActionEvent e ) {
		if ( this.ignoreEvents ) {
			return;
		}
		DefaultStyledDocument doc = ( DefaultStyledDocument )this.textPane.getDocument();
		Selection sel = this.expandSelectionAndNormalize();
		int start  = sel.getStart();
		// Only the paragraph holding the start of the range is aligned, even when the selection
		// spans several paragraphs.
		Element paragraph = doc.getParagraphElement( start );
		System.out.println( paragraph );
		SimpleAttributeSet att = new SimpleAttributeSet();
		if ( e.getSource() == this.alignLeft ) {
			StyleConstants.setAlignment( att, StyleConstants.ALIGN_LEFT );			
		} else if ( e.getSource() == this.alignCenter ) {
			StyleConstants.setAlignment( att, StyleConstants.ALIGN_CENTER );
		} else if ( e.getSource() == this.alignRight ) {
			StyleConstants.setAlignment( att, StyleConstants.ALIGN_RIGHT );
		} else if ( e.getSource() == this.alignJustified ) {
			StyleConstants.setAlignment( att, StyleConstants.ALIGN_JUSTIFIED );
		}
		// A length of zero still covers the one paragraph that contains the given offset.
		doc.setParagraphAttributes( paragraph.getStartOffset(), 0, att, false );
	}

}
