package com.dalvaza.codelibrary.connector.enovia.mql.parser;

/** Token literal values and constants. */
public interface MQLParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int TO = 1;
  /** RegularExpression Id. */
  int FROM = 2;
  /** RegularExpression Id. */
  int LBRACKET = 3;
  /** RegularExpression Id. */
  int RBRACKET = 4;
  /** RegularExpression Id. */
  int JPO = 5;
  /** RegularExpression Id. */
  int BUSINESSOBJECT = 6;
  /** RegularExpression Id. */
  int RELATIONSHIP = 7;
  /** RegularExpression Id. */
  int EXPRESSION = 8;
  /** RegularExpression Id. */
  int SYMBOL = 9;
  /** RegularExpression Id. */
  int ATTRIBUTE_SYMBOL = 10;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<TO>",
    "<FROM>",
    "\"[\"",
    "\"]\"",
    "\"program\"",
    "\"businessobject\"",
    "\"relationship\"",
    "\"expression\"",
    "<SYMBOL>",
    "<ATTRIBUTE_SYMBOL>",
    "\".\"",
  };

}
