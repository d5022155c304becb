/*
 * Three-letter ISO 639-3 codes for seven text languages, held as string constants.
 */
package com.evdavio.betaphysics;

class SUPPORTED_TEXT_LANGS {
    static final String UKR = "ukr";
    static final String RUS = "rus";
    static final String BEL = "bel";
    static final String ENG = "eng";
    static final String KAZ = "kaz";
    static final String SPA = "spa";
    static final String RON = "ron";
}
