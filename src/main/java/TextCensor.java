public class TextCensor {
  private static final String[] messages;
  static boolean printmessages = false, debugMode = false;
  static boolean keepCase = true;
  static int kickAt = 3;

  static char[][] first;
  static byte[][][] firstPairs;

  static char[][] exception;
  static int[] exceptionDepth;
  static String[] exceptionReplace;

  //////////////////////////////////////////////////////////////////////////////////////////////
  //Exception tables

  static int[] whitelistHashes;

  public static void loadExceptionPatterns(final BinaryReader reader) {
    final int count = reader.readCount();
    exception = new char[count][];
    exceptionDepth = new int[count];
    int charIndex;
    for (int index = 0; index < count; index++) {
      exceptionDepth[index] = reader.readByte();
      final char[] phrase = new char[reader.readByte()];
      for (charIndex = 0; charIndex < phrase.length; charIndex++) {
        phrase[charIndex] = (char) reader.readByte();
      }
      exception[index] = phrase;
    }
  }

  public static void loadPatternTable(final BinaryReader reader, final char[][] patterns, final byte[][][] pairTables) {
    int inner;
    for (int index = 0; index < patterns.length; index++) {
      final char[] pattern = new char[reader.readByte()];
      for (inner = 0; inner < pattern.length; inner++) {
        pattern[inner] = (char) reader.readByte();
      }

      patterns[index] = pattern;
      final byte[][] pairs = new byte[reader.readCount()][2];
      for (inner = 0; inner < pairs.length; inner++) {
        pairs[inner][0] = (byte) reader.readByte();
        pairs[inner][1] = (byte) reader.readByte();
      }

      if (pairs.length > 0) {
        pairTables[index] = pairs;
      }
    }
  }

  public static String censorText(final String text) {
    final String lowered = text.toLowerCase();
    final char[] censored = lowered.toCharArray();
    applyExceptions(censored);
    maskSecondPatterns(censored);
    maskFirstPatterns(censored);
    maskNumbers(censored);
    for (int index = 0; index < exceptionReplace.length; index++) {
      int position = -1;
      while (exceptionReplace[index].length() > 0 && (position = lowered.indexOf(exceptionReplace[index], position + 1)) != -1) {
        final char[] replacement = exceptionReplace[index].toCharArray();
        for (int offset = 0; offset < replacement.length; offset++) {
          censored[offset + position] = replacement[offset];
        }
      }
    }

    if (keepCase) {
      restoreCase(text.toCharArray(), censored);
      normalizeCase(censored);
    }

    return new String(censored);
  }

  public static void restoreCase(final char[] original, final char[] censored) {
    for (int index = 0; index < original.length; index++) {
      if (censored[index] != '*') {
        if (isUpperCase(original[index])) {
          censored[index] = original[index];
        }
      }
    }
  }

  public static void normalizeCase(final char[] chars) {
    boolean wordStart = true;
    for (int index = 0; index < chars.length; index++) {
      if (isLetter(chars[index])) {
        if (wordStart) {
          if (isLowerCase(chars[index])) {
            wordStart = false;
          }
        } else if (isUpperCase(chars[index])) {
          chars[index] = (char) (chars[index] + 97 - 65);
        }
      } else {
        wordStart = true;
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //First patterns

  public static void loadFirstPatterns(final BinaryReader reader) {
    final int count = reader.readCount();
    first = new char[count][];
    firstPairs = new byte[count][][];
    loadPatternTable(reader, first, firstPairs);
  }

  public static void maskFirstPatterns(final char[] text) {
    for (int index = first.length - 1; index >= 0; index--) {
      maskWordMatches(text, first[index], firstPairs[index]);
    }
  }

  public static void maskWordMatches(final char[] text, final char[] pattern, final byte[][] pairs) {
    if (pattern.length > text.length) {
      return;
    }

    for (int start = 0; start <= text.length - pattern.length; start++) {
      int position = start;
      int matched = 0;
      boolean skippedSymbol = false;

      while (position < text.length) {
        final char current = text[position];
        char next = 0;
        if (position + 1 < text.length) {
          next = text[position + 1];
        }

        int step;
        if (matched < pattern.length && (step = matchLeetChar(pattern[matched], current, next)) > 0) {
          position += step;
          matched++;
          continue;
        }

        if (matched == 0) {
          break;
        }

        if ((step = matchLeetChar(pattern[matched - 1], current, next)) > 0) {
          position += step;
          continue;
        }

        if (matched >= pattern.length || !isUnusualLetter(current)) {
          break;
        }

        if (isSeparator(current) && current != 39) {
          skippedSymbol = true;
        }

        position++;
      }

      if (matched >= pattern.length) {
        boolean mask = true;
        if (printmessages) {
          System.out.println(messages[7] + String.valueOf(pattern) + messages[2] + start);
        }

        if (!skippedSymbol) {
          char before = 32;
          if (start - 1 >= 0) {
            before = text[start - 1];
          }

          char after = 32;
          if (position < text.length) {
            after = text[position];
          }

          byte beforeCode = toCode(before);
          byte afterCode = toCode(after);

          if (pairs != null && containsPair(pairs, beforeCode, afterCode)) {
            mask = false;
          }
        } else {
          boolean boundaryBefore = false;
          boolean boundaryAfter = false;
          if (start - 1 < 0 || isSeparator(text[start - 1]) && text[start - 1] != 39) {
            boundaryBefore = true;
          }

          if (position >= text.length || isSeparator(text[position]) && text[position] != 39) {
            boundaryAfter = true;
          }

          if (!boundaryBefore || !boundaryAfter) {
            boolean foundWord = false;
            int scan = start - 2;
            if (boundaryBefore) {
              scan = start;
            }

            for (; !foundWord && scan < position; scan++) {
              if (scan >= 0 && (!isSeparator(text[scan]) || text[scan] == 39)) {
                char[] fragment = new char[3];
                int fragmentLength = 0;

                while (scan + fragmentLength < text.length && (!isSeparator(text[scan + fragmentLength]) || text[scan + fragmentLength] == 39)) {
                  fragment[fragmentLength] = text[scan + fragmentLength];
                  if (++fragmentLength >= 3) {
                    break;
                  }
                }

                boolean check = true;
                if (fragmentLength == 0) {
                  check = false;
                }

                if (fragmentLength < 3 && scan - 1 >= 0 && (!isSeparator(text[scan - 1]) || text[scan - 1] == 39)) {
                  check = false;
                }

                if (check && !isWhitelisted(fragment)) {
                  foundWord = true;
                }
              }
            }

            if (!foundWord) {
              mask = false;
            }
          }
        }

        if (mask) {
          if (debugMode) {
            System.out.println(messages[8] + String.valueOf(pattern) + messages[2] + start);
          }

          for (int index = start; index < position; index++) {
            text[index] = 42;
          }
        }
      }
    }
  }

  public static boolean containsPair(byte[][] pairs, byte beforeCode, byte afterCode) {
    int low = 0;
    if (pairs[low][0] == beforeCode && pairs[low][1] == afterCode) {
      return true;
    }

    int high = pairs.length - 1;
    if (pairs[high][0] == beforeCode && pairs[high][1] == afterCode) {
      return true;
    }

    while (true) {
      int middle = (low + high) / 2;
      if (pairs[middle][0] == beforeCode && pairs[middle][1] == afterCode) {
        return true;
      }

      if (beforeCode < pairs[middle][0] || beforeCode == pairs[middle][0] && afterCode < pairs[middle][1]) {
        high = middle;
      } else {
        low = middle;
      }

      if (low == high || low + 1 == high) {
        break;
      }
    }

    return false;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //Phrase patterns

  public static void maskPhrase(final char[] text, final char[] leftMask, final char[] rightMask, final char[] phrase, final int depth) {
    if (phrase.length > text.length) {
      return;
    }

    for (int start = 0; start <= text.length - phrase.length; start++) {
      int position = start;
      int matched = 0;

      while (position < text.length) {
        char current = text[position];
        char next = 0;
        if (position + 1 < text.length) {
          next = text[position + 1];
        }

        int step;
        if (matched < phrase.length && (step = matchSubstitution(phrase[matched], current, next)) > 0) {
          position += step;
          matched++;
          continue;
        }

        if (matched == 0) {
          break;
        }

        if ((step = matchSubstitution(phrase[matched - 1], current, next)) > 0) {
          position += step;
          continue;
        }

        if (matched >= phrase.length || !isSeparator(current)) {
          break;
        }

        position++;
      }

      if (matched >= phrase.length) {
        boolean mask = false;
        int left = checkLeftContext(text, leftMask, start);
        int right = classifyBoundary(text, rightMask, position - 1);
        if (printmessages) {
          System.out.println(messages[0] + String.valueOf(phrase) + messages[2] + start + messages[4] + depth + messages[3] + left + messages[5] + right);
        }

        if (depth == 1 && left > 0 && right > 0) {
          mask = true;
        }

        if (depth == 2 && (left > 2 && right > 0 || left > 0 && right > 2)) {
          mask = true;
        }

        if (depth == 3 && left > 0 && right > 2) {
          mask = true;
        }

        if (mask) {
          if (printmessages) {
            System.out.println(messages[1] + String.valueOf(phrase) + messages[2] + start);
          }

          int maskStart = start;
          int maskEnd = position - 1;
          if (left > 2) {
            if (left == 4) {
              boolean inMasked = false;

              for (int scan = maskStart - 1; scan >= 0; scan--) {
                if (inMasked) {
                  if (leftMask[scan] != 42) {
                    break;
                  }

                  maskStart = scan;
                } else if (leftMask[scan] == 42) {
                  maskStart = scan;
                  inMasked = true;
                }
              }
            }

            boolean inWord = false;

            for (int scan = maskStart - 1; scan >= 0; scan--) {
              if (inWord) {
                if (isSeparator(text[scan])) {
                  break;
                }

                maskStart = scan;
              } else if (!isSeparator(text[scan])) {
                inWord = true;
                maskStart = scan;
              }
            }
          }

          if (right > 2) {
            if (right == 4) {
              boolean inMasked = false;

              for (int scan = maskEnd + 1; scan < text.length; scan++) {
                if (inMasked) {
                  if (rightMask[scan] != 42) {
                    break;
                  }

                  maskEnd = scan;
                } else if (rightMask[scan] == 42) {
                  maskEnd = scan;
                  inMasked = true;
                }
              }
            }

            boolean inWord = false;

            for (int scan = maskEnd + 1; scan < text.length; scan++) {
              if (inWord) {
                if (isSeparator(text[scan])) {
                  break;
                }

                maskEnd = scan;
              } else if (!isSeparator(text[scan])) {
                inWord = true;
                maskEnd = scan;
              }
            }
          }

          for (int index = maskStart; index <= maskEnd; index++) {
            text[index] = 42;
          }
        }
      }
    }
  }

  public static int checkLeftContext(final char[] text, final char[] mask, final int start) {
    if (start == 0) {
      return 2;
    }

    for (int index = start - 1; index >= 0 && isSeparator(text[index]); index--) {
      if (text[index] == 44 || text[index] == 46) {
        return 3;
      }
    }

    int maskedCount = 0;

    for (int index = start - 1; index >= 0 && isSeparator(mask[index]); index--) {
      if (mask[index] == 42) {
        ++maskedCount;
      }
    }

    if (maskedCount >= 3) {
      return 4;
    }

    if (!isSeparator(text[start - 1])) {
      return 0;
    }

    return 1;
  }

  public static int classifyBoundary(final char[] text, final char[] mask, final int end) {
    if (end + 1 == text.length) {
      return 2;
    }

    for (int index = end + 1; index < text.length && isSeparator(text[index]); index++) {
      if (text[index] == 92 || text[index] == 47) {
        return 3;
      }
    }

    int maskedCount = 0;

    for (int index = end + 1; index < text.length && isSeparator(mask[index]); index++) {
      if (mask[index] == 42) {
        ++maskedCount;
      }
    }

    if (maskedCount >= 5) {
      return 4;
    }

    if (!isSeparator(text[end + 1])) {
      return 0;
    }

    return 1;
  }

  public static int matchSubstitution(final char patternChar, final char textChar, final char nextChar) {
    if (patternChar == textChar) {
      return 1;
    }

    if (patternChar == 'e' && textChar == '3') {
      return 1;
    }

    if (patternChar == 't' && (textChar == '7' || textChar == '+')) {
      return 1;
    }

    if (patternChar == 'a' && (textChar == '4' || textChar == '@')) {
      return 1;
    }

    if (patternChar == 'o' && textChar == '0') {
      return 1;
    }

    if (patternChar == 'i' && textChar == '1') {
      return 1;
    }

    if (patternChar == 's' && textChar == '5') {
      return 1;
    }

    if (patternChar == 'f' && textChar == 'p' && nextChar == 'h') {
      return 2;
    }

    return patternChar == 'g' && textChar == '9' ? 1 : 0;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //Second patterns

  static char[][] second;
  static byte[][][] secondPairs;

  public static void loadSecondPatterns(final BinaryReader reader) {
    final int count = reader.readCount();
    second = new char[count][];
    secondPairs = new byte[count][][];
    loadPatternTable(reader, second, secondPairs);
  }

  public static void maskSecondPatterns(final char[] text) {
    int pass = 0;

    do {
      for (int index = second.length - 1; index >= 0; index--) {
        maskWordMatches(text, second[index], secondPairs[index]);
      }

      ++pass;
    } while (pass < 2);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //Number masking

  // Masks four consecutive numbers of at most 255 (and at most 8 digits) that are separated only by separators or uncommon letters
  public static void maskNumbers(final char[] text) {
    int searchFrom = 0;
    int runLength = 0;
    int runStart = 0;

    int digitStart;
    while ((digitStart = findDigit(text, searchFrom)) != -1) {
      boolean brokenRun = false;

      for (int index = searchFrom; index >= 0 && index < digitStart && !brokenRun; index++) {
        if (!isSeparator(text[index]) && !isUnusualLetter(text[index])) {
          brokenRun = true;
        }
      }

      if (brokenRun) {
        runLength = 0;
      }

      if (runLength == 0) {
        runStart = digitStart;
      }

      searchFrom = findNonDigit(text, digitStart);

      int value = 0;
      for (int index = digitStart; index < searchFrom; index++) {
        value = value * 10 + text[index] - 48;
      }

      if (value <= 255 && searchFrom - digitStart <= 8) {
        ++runLength;
      } else {
        runLength = 0;
      }

      if (runLength == 4) {
        for (int index = runStart; index < searchFrom; index++) {
          text[index] = 42;
        }

        runLength = 0;
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //Whitelisting

  public static boolean isWhitelisted(final char[] fragment) {
    boolean onlyDigits = true;

    int index;
    for (index = 0; index < fragment.length; index++) {
      if (!isDigit(fragment[index]) && fragment[index] != 0) {
        onlyDigits = false;
      }
    }

    if (onlyDigits) {
      return true;
    } else {
      final int hash = encodeWord(fragment);
      int low = 0;
      int high = whitelistHashes.length - 1;
      if (hash != whitelistHashes[low] && hash != whitelistHashes[high]) {
        do {
          index = (low + high) / 2;
          if (hash == whitelistHashes[index]) {
            return true;
          }

          if (hash < whitelistHashes[index]) {
            high = index;
          } else {
            low = index;
          }
        } while (low != high && low + 1 != high);

        return false;
      } else {
        return true;
      }
    }
  }

  // Base-38 encoding of up to six characters; 0 for longer words or unsupported characters
  public static int encodeWord(final char[] word) {
    if (word.length > 6) {
      return 0;
    } else {
      int hash = 0;

      for (int index = 0; index < word.length; index++) {
        final char current = word[word.length - index - 1];
        if (current >= 97 && current <= 122) {
          hash = hash * 38 + (current - 97 + 1);
        } else if (current == 39) {
          hash = hash * 38 + 27;
        } else if (current >= 48 && current <= 57) {
          hash = hash * 38 + (current - 48 + 28);
        } else if (current != 0) {
          if (debugMode) {
            System.out.println(messages[6] + new String(word));
          }

          return 0;
        }
      }

      return hash;
    }
  }

  public static void loadWhitelist(final BinaryReader reader) {
    whitelistHashes = new int[reader.readCount()];
    for (int index = 0; index < whitelistHashes.length; index++) {
      whitelistHashes[index] = reader.readInt();
    }
  }

  public static void loadAllTables(final BinaryReader whitelistReader, final BinaryReader secondReader, final BinaryReader firstReader, final BinaryReader exceptionReader) {
    loadSecondPatterns(secondReader);
    loadFirstPatterns(firstReader);
    loadWhitelist(whitelistReader);
    loadExceptionPatterns(exceptionReader);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  //Exceptions

  public static void applyExceptions(final char[] text) {
    final char[] leftMask = text.clone();
    maskWordMatches(leftMask, new char[]{}, null);
    final char[] rightMask = text.clone();
    maskWordMatches(rightMask, new char[]{}, null);

    for (int index = 0; index < exception.length; index++) {
      maskPhrase(text, leftMask, rightMask, exception[index], exceptionDepth[index]);
    }

  }

  //////////////////////////////////////////////////////////////////////////////
  //Utility

  public static byte toCode(final char current) {
    if (current >= 97 && current <= 122) {
      return (byte) (current - 97 + 1);
    } else if (current == 39) {
      return 28;
    } else {
      return (byte) (current >= 48 && current <= 57 ? current - 48 + 29 : 27);
    }
  }

  // Returns how many text characters the pattern character matches (0 for no match); the flags select reduced rule sets
  public static int matchLeetChar(final char patternChar, final char textChar, final char nextChar) {
    final int primaryFlag = Settings.flowFlag;
    final int canvasFlag = BaseCanvas.flowFlag;
    final int secondaryFlag = Settings.altFlowFlag;

    if (secondaryFlag != 0) {
      if (patternChar == '*') {
        return 0;
      }

      return debugMode ? 1 : 0;
    }

    if (canvasFlag != 0) {
      if (patternChar == '0' || patternChar == '-') {
        return textChar == 0 ? 1 : 0;
      }

      if (patternChar != 0) {
        System.out.println(messages[9] + patternChar + messages[10]);
      }

      return 0;
    }

    if (primaryFlag != 0) {
      if (patternChar == '*') {
        return 1;
      }

      if (patternChar == '!') {
        return textChar == 'i' ? 1 : 0;
      }

      if (patternChar == 'e' || patternChar == '0' || patternChar == '-' || patternChar == '\'') {
        return 0;
      }

      if (debugMode) {
        System.out.println(messages[9] + patternChar + messages[10]);
      }

      return 0;
    }

    if (patternChar == '*') {
      return 0;
    }

    if (patternChar == textChar) {
      return 1;
    }

    switch (patternChar) {
      case 'e':
        return textChar == '3' ? 1 : 0;
      case 't':
        return textChar == '7' ? 1 : 0;
      case 'a':
        return textChar == '4' || textChar == '@' ? 1 : 0;
      case 'o':
        if (textChar == '0' || textChar == '*') {
          return 1;
        }
        return textChar == '(' && nextChar == ')' ? 2 : 0;
      case 'i':
        return textChar == 'y' || textChar == 'l' || textChar == 'j' || textChar == '1' || textChar == '!' || textChar == ':' || textChar == ';' ? 1 : 0;
      case 's':
        return textChar == '5' || textChar == 'z' || textChar == '$' ? 1 : 0;
      case 'l':
        return textChar == '1' ? 1 : 0;
      case 'c':
        return textChar == '(' ? 1 : 0;
      case 'u':
        return textChar == 'v' ? 1 : 0;
      case 'f':
        return textChar == 'p' && nextChar == 'h' ? 2 : 0;
      case 'g':
        return textChar == '9' || textChar == '6' ? 1 : 0;
      case 'w':
        return textChar == 'v' && nextChar == 'v' ? 2 : 0;
      case 'b':
        return textChar == '1' && nextChar == '3' ? 2 : 0;
      case 'x':
        return textChar == ')' && nextChar == '(' ? 2 : 0;
      case '0':
        if (textChar == 'o' || textChar == 'O') {
          return 1;
        }
        return textChar == '(' && nextChar == ')' ? 2 : 0;
      case '1':
        return textChar == 'l' ? 1 : 0;
      case ',':
        return textChar == '.' ? 1 : 0;
      case '.':
        return textChar == ',' ? 1 : 0;
      case '!':
        return textChar == 'i' ? 1 : 0;
      case 'n':
      case 'r':
      case 'h':
      case 'd':
      case 'm':
      case 'p':
      case 'y':
      case 'v':
      case 'k':
      case 'j':
      case 'q':
      case 'z':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      case '-':
      case '(':
      case ')':
      case '\'':
        return 0;
      default:
        if (debugMode) {
          System.out.println(messages[9] + patternChar + messages[10]);
        }

        return 0;
    }
  }

  public static boolean isLetter(final char current) {
    return current >= 97 && current <= 122 || current >= 65 && current <= 90;
  }

  public static boolean isLowerCase(final char current) {
    return current >= 97 && current <= 122;
  }

  public static boolean isUpperCase(final char current) {
    return current >= 65 && current <= 90;
  }

  public static boolean isDigit(final char current) {
    return current >= 48 && current <= 57;
  }

  public static int findNonDigit(final char[] text, final int start) {
    for (int index = start; index < text.length && index >= 0; index++) {
      if (text[index] < 48 || text[index] > 57) {
        return index;
      }
    }

    return text.length;
  }

  public static int findDigit(final char[] text, final int start) {
    for (int index = start; index < text.length && index >= 0; index++) {
      if (text[index] >= 48 && text[index] <= 57) {
        return index;
      }
    }

    return -1;
  }

  public static boolean isUnusualLetter(final char current) {
    return current >= 97 && current <= 122 ? current == 118 || current == 120 || current == 106 || current == 113 || current == 122 : true;
  }

  public static boolean isSeparator(final char current) {
    return !isLetter(current) && !isDigit(current);
  }

  static {
    final String[] stable = new String[11];

    char[] chars;
    int length;
    int index;
    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    String text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[0] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[1] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[2] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[3] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[4] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[5] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[6] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[7] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[8] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[9] = decodeChars(prepareChars(text));

    for (index = 0, length = (chars = "".toCharArray()).length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);
    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    stable[10] = decodeChars(prepareChars(text));

    messages = stable;

    printmessages = false;
    debugMode = false;
    keepCase = true;
    kickAt = 3;

    whitelistHashes = null;
    second = null;
    secondPairs = null;
    first = null;
    firstPairs = null;

    exception = null;
    exceptionDepth = null;
    exceptionReplace = new String[5];

    for (chars = "".toCharArray(), index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);

    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    exceptionReplace[0] = decodeChars(prepareChars(text));

    for (chars = "".toCharArray(), index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);

    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    exceptionReplace[1] = decodeChars(prepareChars(text));

    for (chars = "".toCharArray(), index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);

    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    exceptionReplace[2] = decodeChars(prepareChars(text));

    for (chars = "".toCharArray(), index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);

    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    exceptionReplace[3] = decodeChars(prepareChars(text));

    for (chars = "".toCharArray(), index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? 'N' : (index % 5 == 2 ? ' ' : (index % 5 == 3 ? 'j' :  (index % 5 == 4 ? '\u001e' : 'Q' ))), ++index);

    text = (new String(chars)).intern();

    chars = text.toCharArray();

    for (index = 0, length = chars.length; index < length; chars[index] ^= index % 5 == 0 ? '\u0001' : (index % 5 == 2 ? '\u001c' : (index % 5 == 3 ? 'F' : (index % 5 == 4 ? 'E' : '\'' ))), ++index);

    text = (new String(chars)).intern();

    exceptionReplace[4] = decodeChars(prepareChars(text));
  }

  private static char[] prepareChars(final String string) {
    final char[] chars = string.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) (chars[0] ^ 6);
    }

    return chars;
  }

  private static String decodeChars(final char[] chars) {
    for (int index = 0, length = chars.length; index < length; index++) {
      final char current = chars[index];
      char key;
      if (index % 5 == 0) {
        key = 'A';
      } else if (index % 5 == 1) {
        key = '^';
      } else if (index % 5 == 2) {
        key = 'W';
      } else if (index % 5 == 3) {
        key = '\u001a';
      } else {
        key = '\u0006';
      }

      chars[index] = (char) (current ^ key);
    }

    return (new String(chars)).intern();
  }
}
