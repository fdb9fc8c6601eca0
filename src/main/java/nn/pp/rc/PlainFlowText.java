/*
 * Splits plain text into FlowText tokens: spaces end a word, a newline adds T_NEWLINE and a tab
 * adds T_HRULE, then it marks the layout dirty for the next paint.
 */
package nn.pp.rc;

public class PlainFlowText extends FlowText
{
	public PlainFlowText()
	{
		super();
	}
	public PlainFlowText( int hs)
	{
		super( hs );
	}
	public PlainFlowText( String s )
	{
		setText( s );
	}
	public PlainFlowText( String s, int hs )
	{
		super( hs );
		setText( s );
	}
	public void	setText( String s )
	{
		int	i;
			
		StringBuffer	wordbuf = new StringBuffer();
		// Clears the previous tokens, so each call replaces the text rather than appending to it.
		tokens.setSize( 0 );
		
		for( i=0; i<s.length(); i++ ) {
			char	c = s.charAt( i );
			if( c == ' ' )
				maybeAddToken( wordbuf );
			else if( c == '\n' ) {
				maybeAddToken( wordbuf );
				tokens.addElement( T_NEWLINE );
			} else if( c == '\t' ) {
				maybeAddToken( wordbuf );
				tokens.addElement( T_HRULE );
			} else
				wordbuf.append( c );
		}
		// Flushes the last word, which has no separator after it.
		maybeAddToken( wordbuf );

		layoutDirty = true;
		if( isVisible() )
			repaint();
	}
}
