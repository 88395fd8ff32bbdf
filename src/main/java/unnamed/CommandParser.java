/*
 * Parses a command line made of a letters-only word followed by space-separated name(argument)
 * calls. The word goes to handler.setCommand and each pair to handler.addParameter. All methods
 * advance one shared cursor, pos, over input. For "send to(bob) msg(a\)b)" the handler gets
 * setCommand("send"), then ("to","bob") and ("msg","a)b"). Syntax errors throw a RuntimeException
 * that carries the input and the cursor position.
 */
package unnamed;

public class CommandParser {

	private String input = null;
	private ProtocolParser handler = null;
	/**
	 * Index of the next unread character; each read method leaves it just past what it consumed.
	 */
	private int pos = 0;
	
	public CommandParser( String input, ProtocolParser handler ) {
		this.input = input;
		this.handler = handler;
		pos = 0;
	}
	
	/**
	 * After the command word, each call must be preceded by at least one space, which skipSpaces
	 * enforces.
	 */
	public void parse() throws RuntimeException {
		handler.setCommand( readWord() );
		skipSpaces();
		while ( !atEnd() ) {
			parseCall();
			skipSpaces();
		}
	}
		
        // S = "[a-zA-Z]*"
	public String readWord() {
		// Stops at the first non-letter or at the end, so it never throws and may return an empty
		// string.
		int i0 = pos;
		
		while ( !atEnd() && isLetter( input.charAt(pos)) ) {
			++pos;
		}
		return input.substring( i0, pos );
	}

        // F = Name "(" Argument ")"
	public void parseCall() throws RuntimeException {
		String name = readName();
		expect( '(' );
		String arg = readArgument();
		expect( ')' );
		handler.addParameter( name, arg );
	}
	
	public void expect(char c) throws RuntimeException {
		if ( input.charAt(pos) == c )
			++pos;
		else
			throw new RuntimeException(input+"; n="+pos);
	}
	
        // Name = "[a-zA-Z]*"
	public String readName() throws RuntimeException {
		// Reads letters up to the '(' and leaves pos on it for expect; any other character, or
		// reaching the end first, throws.
		int i0 = pos;
		
		while ( true ) {
			if ( input.charAt(pos) == '(' )
				break;
			if ( !isLetter(input.charAt(pos)) ) {
				System.out.println(pos);
				throw new RuntimeException(input+"; n="+pos);
			}
                        
			++pos;
			
			if ( atEnd() )
				throw new RuntimeException(input+"; n="+pos);
		};
		
		return input.substring( i0, pos );
	}
        
        // Argument = ([^()\\]|\\[()\\nr])*
        // Any "(", ")" or "\" must be escaped
	public String readArgument() throws RuntimeException {
		String value = "";
		
		if ( atEnd() )
			throw new RuntimeException(input+"; n="+pos);
		
		// Breaks with pos on the closing ')' so that parseCall's expect consumes it; input ending
		// before a ')' throws.
		while ( true ) {
			if ( input.charAt(pos) == ')' )
				break;
                        
                        char c = input.charAt(pos);
			// A backslash takes the next character: n and r become newline and carriage return,
			// while (, ) and \ stand for themselves; any other escape throws.
			if ( c == '\\' ) {
				++pos;
				if( atEnd() )
					throw new RuntimeException(input+"; n="+pos);
				switch ( input.charAt(pos) ) {
				case 'n':  value += '\n'; break;// new line
				case 'r':  value += '\r'; break;// carriage return
				case '(':  value += '('; break;
				case ')':  value += ')'; break;
				case '\\': value += '\\'; break;
				default:   throw new RuntimeException(input+"; n="+pos);
				}
			} else {
				value += c;
                        }
			
			++pos;
			
			if ( atEnd() )
				throw new RuntimeException(input+"; n="+pos);
		};
		
		return value;
	}
        
        // separator = " "
	public void skipSpaces() throws RuntimeException {
		
		// Unless at the end, a space must sit at the cursor, since spaces are what separate calls.
		if ( !atEnd() && !isSpace( input.charAt(pos) ) )
			throw new RuntimeException(input+"; n="+pos);
		
		while ( !atEnd() && isSpace( input.charAt(pos) ) )
			++pos;
	}
	
	private boolean isLetter(char ch) {
		if ( ('a' <= ch && ch <= 'z' ) || ('A' <= ch && ch <= 'Z') )
			return true;
		else
			return false;
	}
	
	private boolean isSpace(char ch) {
		if ( ch == ' ' )
			return true;
		else
			return false;
	}
	
	private boolean atEnd() {
		if ( pos >= input.length() )
			return true;
		else
			return false;
	}
}
