/*
 * Swaps each character the methods below treat as prohibited in a title (space, *, \, ?, /, <, >,
 * |, double quote and colon) for an underscore, and maps underscores back to one chosen character.
 * Each replace method and its return counterpart is an independent static call on String.replace,
 * which substitutes every literal occurrence and uses no regex. All methods share one rule: a null
 * title yields a single space instead of null, and an empty title comes back empty. To clear every
 * prohibited character, a caller has to chain all ten replace methods.
 */
package com.obvovan.mfc.brimgvwr.generic;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

public class checkChar implements BrEnvironment{
	
	/**
	 * Characters matched by the replace methods; msz_STRING_SPACE is also the value every method
	 * returns for a null argument.
	 */
	public static final String msz_STRING_SPACE = " ";
	public static final String msz_STRING_AST = "*";
	public static final String msz_STRING_BACK = "\\";
	public static final String msz_STRING_QUES = "?";
	public static final String msz_STRING_SLASH = "/";
	public static final String msz_STRING_PAR = "<";
	public static final String msz_STRING_BACKPAR = ">";
	public static final String msz_STRING_BAR = "|";
	public static final String msz_STRING_DBLQUO = "\"";
	public static final String msz_STRING_DBLPNT = ":";
	
	/**
	 * Replacement for each character above. All ten are the same underscore, so each return method
	 * turns every underscore into its own character: returnAst("a_b") gives "a*b" and
	 * returnQues("a_b") gives "a?b", whatever the underscore originally stood for.
	 */
	public static final String msz_STRING_AMP_SPACE = "_";
	public static final String msz_STRING_AMP_AST = "_";
	public static final String msz_STRING_AMP_BACK = "_";
	public static final String msz_STRING_AMP_QUES = "_";
	public static final String msz_STRING_AMP_SLASH = "_";
	public static final String msz_STRING_AMP_PAR = "_";
	public static final String msz_STRING_AMP_BACKPAR = "_";
	public static final String msz_STRING_AMP_BAR = "_";
	public static final String msz_STRING_AMP_DBLQUO = "_";
	public static final String msz_STRING_AMP_DBLPNT = "_";
    
	/**
	 * Turns every * into an underscore, so "a*b*" becomes "a_b_"; a null title gives " ".
	 */
	public static String replaceAst(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AST, msz_STRING_AMP_AST);
		}

		return sRetString;

	}
	
	/**
	 * The backslash is matched as a plain character because String.replace takes no regex, so a\b
	 * becomes a_b.
	 */
	public static String replaceBack(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_BACK, msz_STRING_AMP_BACK);
		}

		return sRetString;
	}
	
	public static String replaceQues(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_QUES, msz_STRING_AMP_QUES);
		}

		return sRetString;
	}
	
	public static String replacSlash(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_SLASH, msz_STRING_AMP_SLASH);
		}

		return sRetString;
	}
	
	public static String replacPar(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_PAR, msz_STRING_AMP_PAR);
		}

		return sRetString;
	}
	
	public static String replacBackPar(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_BACKPAR, msz_STRING_AMP_BACKPAR);
		}

		return sRetString;
	}
	
	public static String replacBackBar(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_BAR, msz_STRING_AMP_BAR);
		}

		return sRetString;
	}
	
	public static String replacDblQuo(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_DBLQUO, msz_STRING_AMP_DBLQUO);
		}

		return sRetString;
	}
	
	public static String replacDblPnt(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_DBLPNT, msz_STRING_AMP_DBLPNT);
		}

		return sRetString;
	}
	
	/**
	 * Spaces become underscores. A null title returns a space, which this same method would turn
	 * into "_" if that result were passed back in.
	 */
	public static String replacSpace(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_SPACE, msz_STRING_AMP_SPACE);
		}

		return sRetString;
	}
	
	/**
	 * Every underscore becomes *, including underscores that were typed as such, so "my_file"
	 * gives "my*file".
	 */
	public static String returnAst(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_AST, msz_STRING_AST);
		}

		return sRetString;
	}
	
	public static String returnBack(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_BACK, msz_STRING_BACK);
		}

		return sRetString;
	}
	
	public static String returnQues(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_QUES, msz_STRING_QUES);
		}

		return sRetString;
	}
	
	public static String returnSlash(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_SLASH, msz_STRING_SLASH);
		}

		return sRetString;
	}
	
	public static String returnPar(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_PAR, msz_STRING_PAR);
		}

		return sRetString;
	}
	
	public static String returnBackPar(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_BACKPAR, msz_STRING_BACKPAR);
		}

		return sRetString;
	}
	
	public static String returnBackBar(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_BAR, msz_STRING_BAR);
		}

		return sRetString;
	}
	
	public static String returnDblQuo(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_DBLQUO, msz_STRING_DBLQUO);
		}

		return sRetString;
	}
	
	public static String returnDblPnt(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_DBLPNT, msz_STRING_DBLPNT);
		}

		return sRetString;
	}
	
	/**
	 * Every underscore becomes a space, so returnSpace(replacSpace("a b")) gives back "a b", but a
	 * title that already held an underscore, such as "a_b c", comes back as "a b c".
	 */
	public static String returnSpace(String _sTitle) {

		String sRetString = msz_STRING_SPACE;

		if (_sTitle != null) {
			sRetString = _sTitle.replace(msz_STRING_AMP_SPACE, msz_STRING_SPACE);
		}

		return sRetString;
	}
}
