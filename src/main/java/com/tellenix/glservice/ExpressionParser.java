/*
 * Builds a parboiled grammar for a document made of a root keyword, a quoted header, optional
 * declaration blocks, then zero or more member rules up to end of input. The keyword rules are
 * built once as instance fields from the static strings table, and Java's class initialisation
 * fills that table before any instance exists. Most structural rules end with an action from the
 * single ParserActions instance, and that action runs only after the rule's earlier pieces have
 * matched, so the values reach ParserActions in input order. The constructor and suffixOperators
 * also read and set the shared holders in ModelNodes$OnRuleAction and IntArrayHolder.
 */
package com.tellenix.glservice;

import org.parboiled.BaseParser;
import org.parboiled.Rule;
import org.parboiled.annotations.DontLabel;
import org.parboiled.annotations.MemoMismatches;
import org.parboiled.annotations.SuppressNode;
import org.parboiled.annotations.SuppressSubnodes;

public class ExpressionParser extends BaseParser<Object> {

	/**
	 * One actions object serves every rule of this parser, so any state it gathers during a parse
	 * is shared by all of them.
	 */
	private final ParserActions actions = new ParserActions();

	/**
	 * Assigned in the constructor rather than inline, after the shared holder has been read.
	 */
	private final Rule rootKeyword;

	private final Rule spacingRule = Keyword("");
	private final Rule declarationEnd = Keyword("");
	private final Rule blockOpen = Keyword("");
	private final Rule blockClose = Keyword("");
	private final Rule separator = Keyword("");

	/**
	 * Each keyword rule matches its table text only when no letter, digit, '_' or '$' follows, and
	 * it then consumes trailing spacing, so later rules need not skip whitespace after a keyword.
	 */
	private final Rule memberStart = Keyword(strings[19]);
	private final Rule assignKeyword = Keyword(strings[14]);
	private final Rule numberKeyword = Keyword(strings[32]);
	private final Rule listKeyword = Keyword(strings[2]);
	private final Rule argumentKeyword = Keyword(strings[5]);
	private final Rule declarationStart = Keyword(strings[24]);
	private final Rule declarationKeyword = Keyword(strings[1]);
	private final Rule andKeyword = Keyword(strings[11]);
	private final Rule orKeyword = Keyword(strings[9]);
	private final Rule notKeyword = Keyword(strings[8]);
	private final Rule valueChainKeyword = Keyword(strings[20]);
	private final Rule termKeyword = Keyword(strings[3]);
	private final Rule itemSeparator = Keyword("");
	private final Rule quoteMark = Keyword("");
	private final Rule stringKeyword = Keyword(strings[7]);
	private final Rule emptyKeyword = Keyword("");
	private final Rule prefixKeyword = Keyword(strings[27]);
	private final Rule callKeyword = Keyword(strings[12]);
	private final Rule closeKeyword = Keyword(strings[13]);
	private final Rule listOpen = Keyword(strings[0]);
	private final Rule elseKeyword = Keyword(strings[17]);
	private final Rule equalsSign = Keyword(strings[29]);
	private final Rule annotationKeyword = Keyword(strings[25]);
	private final Rule annotationArgStart = Keyword(strings[22]);
	private final Rule annotationArgEnd = Keyword(strings[4]);
	private final Rule operatorKeyword = Keyword(strings[10]);
	private final Rule andSymbol = Keyword(strings[21]);
	private final Rule orSymbol = Keyword(strings[30]);
	private final Rule notSymbol = Keyword(strings[28]);
	private final Rule identifierKeyword = Keyword(strings[15]);

	/**
	 * If ModelNodes$OnRuleAction already holds an array, a new four-element int array is stored in
	 * IntArrayHolder.
	 */
	public ExpressionParser() {
		String[] state = ModelNodes$OnRuleAction.get();
		this.rootKeyword = Keyword(strings[26]);
		if (state != null) {
			IntArrayHolder.set(new int[4]);
		}
	}

	/**
	 * Matching must reach EOI, so trailing text that no member rule consumes makes the whole parse
	 * fail, and finishRoot then never runs.
	 */
	Rule rootRule() {
		return Sequence(Spacing(), rootKeyword, compilationUnitHeader(), Spacing(), spacingRule, Optional(declarationList()),
				ZeroOrMore(memberRule()), declarationEnd, EOI, actions.finishRoot());
	}

	Rule compilationUnitHeader() {
		return Sequence(stringLiteral(), actions.onName());
	}

	/**
	 * Repeats a whole block of start keyword, declarations and end keyword, and reports each
	 * finished block through onDeclarationList.
	 */
	Rule declarationList() {
		return ZeroOrMore(Sequence(declarationStart, spacingRule, ZeroOrMore(declaration()), declarationEnd, actions.onDeclarationList()));
	}

	Rule declaration() {
		return Sequence(declarationKeyword, nameRule(), Spacing(), spacingRule, ZeroOrMore(Sequence(modifierList(), Spacing(), Optional(separator), Spacing())),
				declarationEnd, actions.onDeclaration());
	}

	/**
	 * Each modifier is a quoted identifier, a number, then either the prefix keyword or a digit
	 * run with an optional '%', and then two optional tails. typeName is tried first, so input
	 * starting with the prefix keyword never reaches dottedName.
	 */
	Rule modifierList() {
		return OneOrMore(Sequence(identifier(), Spacing(), number(), Spacing(),
				FirstOf(typeName(), dottedName()),
				Optional(initializer()),
				Optional(annotationArguments()),
				actions.onModifierList()));
	}

	Rule initializer() {
		return Sequence(Spacing(), annotationKeyword, annotationArgStart, annotationArgEnd, Spacing(), qualifiedName(), Spacing());
	}

	Rule annotationArguments() {
		return Sequence(Spacing(), identifierKeyword, Spacing(), integerLiteral(), Spacing());
	}

	Rule qualifiedName() {
		return Sequence(stringLiteral(), actions.onQualifiedName());
	}

	Rule integerLiteral() {
		return Sequence(OneOrMore(digit()), actions.onIntegerLiteral());
	}

	Rule identifier() {
		return Sequence(stringLiteral(), actions.onName());
	}

	/**
	 * For input 50% the digits fire onDigits, and then the '%' fires onPercent. For 50 alone, only
	 * onDigits runs.
	 */
	Rule dottedName() {
		return Sequence(
				Sequence(OneOrMore(digit()), actions.onDigits()),
				Optional(Sequence('%', actions.onPercent()))
		);
	}

	Rule typeName() {
		return Sequence(prefixKeyword, actions.onTypeName());
	}

	Rule nameRule() {
		return Sequence(stringLiteral(), actions.onName());
	}

	/**
	 * A member is the start keyword, an expression, spacing and the spacing rule, an operand
	 * group, and the end keyword, and onMember fires last.
	 */
	Rule memberRule() {
		return Sequence(memberStart, expressionRule(), Spacing(), spacingRule, Spacing(), operandGroup(), declarationEnd, actions.onMember());
	}

	/**
	 * Terms and operators are read flat from left to right with no precedence. For a b c, where a
	 * and b are terms, onOperatorAndTerm or onLogicalOperatorAndTerm fires once for each
	 * operator-and-term pair, in order.
	 */
	Rule expressionRule() {
		return Sequence(term(), ZeroOrMore(FirstOf(operatorAndTerm(), logicalOperatorAndTerm())));
	}

	/**
	 * The operator keyword or the and-symbol is tried before the or/not alternatives in
	 * expressionRule, so the order of this FirstOf and of its caller decides which action receives
	 * a pair.
	 */
	Rule operatorAndTerm() {
		return Sequence(FirstOf(operatorKeyword, andSymbol), term(), actions.onOperatorAndTerm());
	}

	Rule logicalOperatorAndTerm() {
		return Sequence(FirstOf(orSymbol, notSymbol), term(), actions.onLogicalOperatorAndTerm());
	}

	/**
	 * prefixedTerm is tried first. If its prefix matches but no primary term follows, parboiled
	 * backtracks and tries primaryTerm from the same position.
	 */
	Rule term() {
		return FirstOf(prefixedTerm(), primaryTerm());
	}

	Rule prefixedTerm() {
		return Sequence(FirstOf(stringKeyword, emptyKeyword), primaryTerm(), actions.onPrefixedTerm());
	}

	/**
	 * The alternatives are tried in this order, and the first keyword that matches wins.
	 */
	Rule primaryTerm() {
		return FirstOf(stringTerm(), numberTerm(), listTerm(), callTerm(), argumentTerm());
	}

	Rule stringTerm() {
		return Sequence(assignKeyword, Spacing(), valueList(), Spacing(), actions.onStringTerm());
	}

	Rule numberTerm() {
		return Sequence(numberKeyword, Spacing(), valueList(), Spacing(), actions.onNumberTerm());
	}

	Rule listTerm() {
		return Sequence(listKeyword, Spacing(), valueList(), Spacing(), actions.onListTerm());
	}

	Rule callTerm() {
		return Sequence(termKeyword, Spacing(), argumentList(), Spacing(), actions.onCallTerm());
	}

	Rule argumentTerm() {
		return Sequence(argumentKeyword, Spacing(), blockOpen, Spacing(), blockClose, Spacing(), actions.onArgumentTerm());
	}

	Rule argumentList() {
		return Sequence(blockOpen, OneOrMore(argument()), blockClose);
	}

	/**
	 * Each argument is a value, the item separator, and then a second value; a quoted value is
	 * tried only when that second value does not match.
	 */
	Rule argument() {
		return Sequence(Spacing(), value(), Spacing(), itemSeparator, FirstOf(value(), quotedValue()), Optional(separator), Spacing());
	}

	/**
	 * An empty block is allowed, and in that case no onValue action fires.
	 */
	Rule valueList() {
		return Sequence(blockOpen, Spacing(), ZeroOrMore(valueItem()), blockClose);
	}

	Rule valueItem() {
		return Sequence(Spacing(), value(), Spacing(), Optional(separator), Spacing());
	}

	Rule value() {
		return Sequence(stringLiteral(), actions.onValue());
	}

	Rule quotedValue() {
		return Sequence(quoteMark, actions.onQuotedValue());
	}

	/**
	 * All three parts are optional, so this rule can match empty input, and a member may then go
	 * straight to its end keyword.
	 */
	Rule operandGroup() {
		return Sequence(Optional(prefixOperators()), Optional(suffixOperators()), Optional(FirstOf(andOperator(), orOperator(), notOperator())));
	}

	Rule andOperator() {
		return Sequence(andKeyword, actions.onAndOperator());
	}

	Rule orOperator() {
		return Sequence(orKeyword, actions.onOrOperator());
	}

	Rule notOperator() {
		return Sequence(notKeyword, actions.onNotOperator());
	}

	Rule prefixOperators() {
		return Sequence(valueChainKeyword, OneOrMore(valueChain()), Spacing(), actions.onPrefixOperators());
	}

	/**
	 * Reads the shared ModelNodes$OnRuleAction holder before building its rule. The body is either
	 * a single else clause or zero or more assignments. Because ZeroOrMore can match nothing, the
	 * FirstOf always succeeds once the else clause fails.
	 */
	Rule suffixOperators() {
		ModelNodes$OnRuleAction.get();
		Rule rule = Sequence(
				callKeyword,
				closeKeyword,
				listOpen,
				spacingRule,
				FirstOf(
						elseClause(),
						ZeroOrMore(
								Sequence(
										assignment(),
										Spacing(),
										Optional(separator),
										Spacing()
								)
						)
				),
				declarationEnd,
				actions.onSuffixOperators()
		);
		// This runs when the rule is built, not during parsing. Once IntArrayHolder holds a value,
		// ModelNodes$OnRuleAction is replaced with a new one-element array.
		if (IntArrayHolder.get() != null) {
			ModelNodes$OnRuleAction.set(new String[1]);
		}
		return rule;
	}

	/**
	 * An else clause is the else keyword, an equals sign, and a chain of one or more quoted
	 * values.
	 */
	Rule elseClause() {
		return Sequence(elseKeyword, equalsSign, valueChain(), Spacing(), actions.onElseClause());
	}

	/**
	 * Each assignment is an identifier, a number and a digit run, and onAssignment fires once for
	 * every repetition.
	 */
	Rule assignment() {
		return OneOrMore(Sequence(identifier(), Spacing(), number(), Spacing(), assignedValue(), actions.onAssignment()));
	}

	Rule assignedValue() {
		return Sequence(OneOrMore(digit()), actions.onDigits());
	}

	/**
	 * The values are separated by the separator rule, for example "a" sep "b" fires onChainedValue
	 * twice.
	 */
	Rule valueChain() {
		return Sequence(chainedValue(), ZeroOrMore(separator, chainedValue()));
	}

	Rule chainedValue() {
		return Sequence(stringLiteral(), actions.onChainedValue());
	}

	/**
	 * The body is any run of escape sequences or single characters outside strings[23]. Its
	 * subnodes are suppressed, so the parse tree holds only the literal as a whole.
	 */
	Rule stringLiteral() {
		return Sequence(
				'"',
				ZeroOrMore(FirstOf(escapeSequence(), Sequence(TestNot(AnyOf(strings[23])), ANY))).suppressSubnodes(),
				'"'
		);
	}

	/**
	 * Matches a run of the characters in strings[16]. It may match nothing, and it is left out of
	 * the parse tree.
	 */
	@SuppressNode
	Rule Spacing() {
		return ZeroOrMore(OneOrMore(AnyOf(strings[16]).label(strings[31])));
	}

	Rule digit() {
		return CharRange('0', '9');
	}

	/**
	 * An integer fires onNumber. The optional second digit run, after an empty-string match, fires
	 * onNumberFraction.
	 */
	Rule number() {
		return Sequence(OneOrMore(digit()), actions.onNumber(), Optional(Sequence("", OneOrMore(digit()), actions.onNumberFraction())));
	}

	Rule letter() {
		return FirstOf(
				CharRange('a', 'z'),
				CharRange('A', 'Z'),
				'_', '$');
	}

	@SuppressSubnodes
	@MemoMismatches
	Rule HexNumeral() {
		return Sequence('0', IgnoreCase('x'), OneOrMore(hexDigit()));
	}

	Rule hexDigit() {
		return FirstOf(
				CharRange('a', 'f'),
				CharRange('A', 'F'),
				CharRange('0', '9'));
	}

	/**
	 * After a backslash comes either one of the characters in strings[6] or a unicode escape.
	 */
	Rule escapeSequence() {
		return Sequence('\\', FirstOf(AnyOf(strings[6]),
				unicodeEscape()));
	}

	Rule unicodeEscape() {
		return Sequence(
				OneOrMore('u'),
				hexDigit(), hexDigit(), hexDigit(), hexDigit()
		);
	}

	@MemoMismatches
	Rule LetterOrDigit() {
		return FirstOf(
				CharRange('a', 'z'), CharRange('A', 'Z'), CharRange('0', '9'),
				'_', '$'
		);
	}

	/**
	 * Labels and nodes are suppressed here because Terminal already gives the rule a quoted label.
	 */
	@DontLabel
	@SuppressNode
	Rule Keyword(String string) {
		// Make sure this is not the prefix of an identifier
		return Terminal(string, LetterOrDigit());
	}

	@DontLabel
	@SuppressNode
	Rule Terminal(String string) {
		return Sequence(string, Spacing()).label('\'' + string + '\'');
	}

	// NOTE: Trailing space tolerating rule.
	@DontLabel
	@SuppressNode
	Rule Terminal(String string, Rule mustNotFollow) {
		// The TestNot runs before Spacing, so that the follow check looks at the character right
		// after the keyword text and not at whatever comes after the whitespace.
		return Sequence(
				string,
				TestNot(mustNotFollow),
				Spacing()
		).label('\'' + string + '\'');
	}

	Rule MayBeTrailingSpaces() {
		return ZeroOrMore(AnyOf(strings[18]));
	}

	/**
	 * A literal that ends in one space loses that space and matches it loosely. For "ab " the rule
	 * matches ab and then zero or more of the characters in strings[18], so "ab" with no trailing
	 * space also matches.
	 */
	@Override
	protected Rule fromStringLiteral(String string) {
		return string.endsWith(" ") ?
				Sequence(String(string.substring(0, string.length() - 1)), MayBeTrailingSpaces()) :
				String(string);
	}

	/**
	 * Filled once at class load and read by the keyword and character-set rules through fixed
	 * indices.
	 */
	private static final String[] strings;

	// Decodes the string table: two encoded blocks of length-prefixed segments.
	static {
		String[] decoded = new String[33];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first segment has a fixed length. After it, the character at the current position
		// gives the next segment's length.
		int segmentLength = 8;
		int position = -1;
		int seed = 53;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 57;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 124;
						break;
					case 3:
						key = 35;
						break;
					case 4:
						key = 53;
						break;
					case 5:
						key = 99;
						break;
					default:
						key = 3;
						break;
				}
				// Each character is XORed with the block seed combined with a key that repeats
				// every seven positions.
				chars[k] = (char) (chars[k] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			// If the block still has data, the next length is read and decoding continues.
			// Otherwise the loop moves to the second block with a new seed and start length, and
			// it stops after that block ends.
			if ((position += segmentLength) < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\n';
			position = -1;
			seed = 43;
			lastPart = true;
		}
		strings = decoded;
	}

}
