package com.obvavik.search.flint;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.CharacterUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizerImpl;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.CharsRef;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static class used by the different classes used to index and search data on a template.
 *
 */
public final class IndexAnalyzers {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalyzers.class);

  private static final File WEBAPP = new File(Settings.getContextPath());

  private static final Map<String, Analyzer> CACHE = Collections.synchronizedMap(new HashMap<>());

  /**
   * Can never be used.
   */
  private IndexAnalyzers() {}

  private static String ensureTemplate(String template) {
    if (template != null) return template;
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (globalTemplate != null) return globalTemplate;
    return "default";
  }

  /**
   * Returns the analyzer for the specified template.
   *
   * @param ownerDir The template name, or null to use the global template
   *
   * @return The analyzer
   *
   * @throws IOException If error reading XML files.
   * @throws SAXException If error parsing XML files.
   */
  public static Analyzer getAnalyzer(String ownerDir) throws IOException, SAXException {
    String template = ensureTemplate(ownerDir);
    // CACHE is a synchronized map. Concurrent callers may each build an analyzer and
    // the last put wins.
    Analyzer cached = CACHE.get(template);
    if (cached != null) return cached;
    Kit kit = new Kit(template);
    File fields = KitResources.getFile(kit, WEBAPP, "index/fields.xml");
    // A template without its own fields.xml falls back to the default template's file. For
    // "default" itself there is nothing to fall back to, so the missing file is an error.
    if (fields == null || !fields.exists()) {
      if (!"default".equals(template)) {
        fields = KitResources.getFile(Kit.DEFAULT, WEBAPP, "index/fields.xml");
      }
      if (fields == null || !fields.exists())
        throw new IOException("Missing file default/Index/fields.xml");
    }
    File synonyms = KitResources.getFile(kit, WEBAPP, "index/synonyms.xml");
    // A missing synonyms file means no synonyms. A null result from getFile is also passed on as
    // null.
    if (synonyms != null && !synonyms.exists()) {
      synonyms = null;
    }
    Analyzer analyzer = createAnalyzer(fields, synonyms);
    CACHE.put(template, analyzer);
    return analyzer;
  }

  public static Analyzer cloneAnalyzerForQuery(Analyzer analyzer) {
    if (analyzer instanceof PSIndexAnalyzer)
      return ((PSIndexAnalyzer)analyzer).cloneForQuery();
    return analyzer;
  }

  public static Analyzer cloneAnalyzerKeepStopwords(Analyzer analyzer) {
    if (analyzer instanceof PSIndexAnalyzer)
      return ((PSIndexAnalyzer)analyzer).cloneKeepStopWords();
    return analyzer;
  }

  public static boolean isAnalyzerTokenizingField(Analyzer analyzer, String field) {
    if (analyzer instanceof PSIndexAnalyzer)
      return ((PSIndexAnalyzer)analyzer).getWrappedAnalyzer(field)._tokenized;
    return true;
  }

  /**
   * @param analyzer The analyzer
   * @param field the name of the field
   *
   * @return <code>true</code> if the index analyzer removes stopwords for that field
   */
  public static boolean isAnalyzerRemovingStopWordsField(Analyzer analyzer, String field) {
    if (analyzer instanceof PSIndexAnalyzer)
      return ((PSIndexAnalyzer)analyzer).getWrappedAnalyzer(field)._stopwords;
    return true;
  }

  /**
   * @param analyzer The analyzer
   * @param field the name of the field
   *
   * @return <code>true</code> if the index analyzer uses a prefix delimiter for that field
   */
  public static boolean isAnalyzerPrefixField(Analyzer analyzer, String field) {
    if (analyzer instanceof PSIndexAnalyzer)
      return ((PSIndexAnalyzer)analyzer).getWrappedAnalyzer(field)._prefixDelimiter != null;
    // Analyzers other than PSIndexAnalyzer are assumed to tokenize, to drop stop words and to use
    // a prefix. This is why the three checks above return true.
    return true;
  }

  public static void clearCachedAnalyzer(String ownerDir) {
    CACHE.remove(ownerDir);
  }

  static File getSynonymFile(String template) {
    if (template == null || "default".equals(template)) return null;
    Kit kit = new Kit(template);
    return KitResources.getFile(kit, WEBAPP, "index/synonyms.xml");
  }

  static void saveSynonyms(String ownerDir, Map<String, String> synonyms) throws IOException {
    File synonymsFile = getSynonymFile(ownerDir);
    // The default template, or a null owner, has no editable synonyms file. Saving to it is
    // refused.
    if (synonymsFile == null) throw new IOException("Failed to find synonyms file for owner directory "+ownerDir);
    if (!synonymsFile.exists()) {
      synonymsFile.getParentFile().mkdirs();
      if (!synonymsFile.createNewFile()) throw new IOException("Failed to create synonyms file for owner directory "+ownerDir);
    }
    try (FileWriter out = new FileWriter(synonymsFile)) {
      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("synonyms");
      for (String word : synonyms.keySet()) {
        xml.openElement("word");
        xml.attribute("value", word);
        xml.attribute("synonyms", synonyms.get(word));
        xml.closeElement();
      }
      xml.closeElement();
    }
    // The cache entry is dropped so the next getAnalyzer rebuilds with the new synonyms. A null
    // owner is stored under its resolved template name, so that entry is not removed here.
    CACHE.remove(ownerDir);
  }

  /**
   * Creates the analyzer to apply to fields
   *
   * @param defs    The file describing the fields
   * @param synonym The file describing the synonyms
   *
   * @return The created analyzer
   */
  private static PSIndexAnalyzer createAnalyzer(File defs, File synonym) throws IOException, SAXException {

    // Prepare the synonyms; a broken synonyms file is logged and ignored
    SynonymMap synonyms = null;
    if (synonym != null) {
      try {
        XMLReader parser = XMLHelpers.safeXMLReader();
        SynonymHandler handler = new SynonymHandler();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(synonym.toURI().toString()));
        synonyms = handler.getSynonyms();

      } catch (SAXException ex) {
        LOGGER.warn("Error occurred while parsing synonyms XML file.", ex);
      }
    }

    // Unlike synonyms, a broken fields file is fatal. It is logged and then rethrown.
    try {
      XMLReader parser = XMLHelpers.safeXMLReader();
      Handler handler = new Handler(synonyms);
      parser.setContentHandler(handler);
      parser.parse(new InputSource(defs.toURI().toString()));
      return handler.analyzer;
    } catch (SAXException ex) {
      LOGGER.warn("Error occurred while parsing fields XML file.", ex);
      throw ex;
    }

  }

  // Handlers
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates per-field analaysers.
   */
  private static final class Handler extends DefaultHandler {

    /**
     * The analyzer.
     */
    private final PSIndexAnalyzer analyzer;

    Handler(SynonymMap synonyms) {
      this.analyzer = new PSIndexAnalyzer(synonyms);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if ("field".equals(localName) || "field".equals(qName)) {
        String name = atts.getValue("name");
        boolean filename = "true".equals(atts.getValue("filename"));
        // keyword is true unless the attribute is exactly "false", so fields are untokenized by
        // default. The other flags are off unless they are exactly "true".
        boolean keyword = !"false".equals(atts.getValue("keyword"));
        boolean synonyms = "true".equals(atts.getValue("synonyms"));
        boolean stopwords = "true".equals(atts.getValue("stop-words"));
        boolean lowercase = "true".equals(atts.getValue("case-insensitive"));
        String delimiter = atts.getValue("prefix-delimiter");
        this.analyzer.addField(name, keyword, filename, lowercase, synonyms, stopwords, delimiter);
      }
    }

  }

  /**
   * A per-field analyzer.
   */
  protected static final class PSIndexAnalyzer extends AnalyzerWrapper {

    /**
     * The actual wrapped analyzers by field - could be a combination of start and end, or specific
     */
    private final Map<String, SynonymAnalyzer> analyzers = new HashMap<>();
    /**
     * Analyzers for just after the field name
     */
    private final Map<String, SynonymAnalyzer> startsWithAnalyzers = new HashMap<>();
    /**
     * Analyzers for just before the field name
     */
    private final Map<String, SynonymAnalyzer> endsWithAnalyzers = new HashMap<>();

    /**
     * Index analyzer for all fields that aren't specified
     */
    private final SynonymAnalyzer nonAnalyzer;

    /**
     * All available synonyms
     */
    private final SynonymMap synonyms;

    PSIndexAnalyzer(SynonymMap syns) {
      // Per-field reuse keeps separate token stream components for each field name. Different
      // fields can wrap different SynonymAnalyzers.
      super(PER_FIELD_REUSE_STRATEGY);
      this.synonyms = syns;
      // Unmatched fields are kept as one keyword token, with no case folding, synonyms or stop
      // words.
      this.nonAnalyzer = new SynonymAnalyzer(false, false, false, false, null, null);
    }

    /**
     * @return A clone of this analyzer but with accent removal but with stop-words
     *
     */
    synchronized PSIndexAnalyzer cloneKeepStopWords() {
      PSIndexAnalyzer clone = new PSIndexAnalyzer(this.synonyms);
      for (String field : this.analyzers.keySet()) {
        clone.analyzers.put(field, this.analyzers.get(field).cloneKeepStopWords());
      }
      for (String field : this.startsWithAnalyzers.keySet()) {
        clone.startsWithAnalyzers.put(field, this.startsWithAnalyzers.get(field).cloneKeepStopWords());
      }
      for (String field : this.endsWithAnalyzers.keySet()) {
        clone.endsWithAnalyzers.put(field, this.endsWithAnalyzers.get(field).cloneKeepStopWords());
      }
      return clone;
    }

    /**
     * @return A clone of this analyzer suited to analysing queries, using a space as prefix delimiter
     */
    synchronized PSIndexAnalyzer cloneForQuery() {
      PSIndexAnalyzer clone = new PSIndexAnalyzer(this.synonyms);
      for (String field : this.analyzers.keySet()) {
        clone.analyzers.put(field, this.analyzers.get(field).cloneForQuery());
      }
      for (String field : this.startsWithAnalyzers.keySet()) {
        clone.startsWithAnalyzers.put(field, this.startsWithAnalyzers.get(field).cloneForQuery());
      }
      for (String field : this.endsWithAnalyzers.keySet()) {
        clone.endsWithAnalyzers.put(field, this.endsWithAnalyzers.get(field).cloneForQuery());
      }
      return clone;
    }

    void addField(String name, boolean keyword, boolean filename, boolean lowercase, boolean withSynonyms, boolean stopwords, String prefixDelimiter) {
      SynonymAnalyzer a = new SynonymAnalyzer(!keyword, filename, stopwords, lowercase, prefixDelimiter, withSynonyms ? synonyms : null);
      // A leading '*' makes a suffix rule and a trailing '*' makes a prefix rule. A name that is
      // only "*" becomes a suffix rule with an empty suffix, which matches every field not matched
      // earlier.
      if (name.startsWith("*")) {
        this.endsWithAnalyzers.put(name.substring(1), a);
      } else if (name.endsWith("*")) {
        this.startsWithAnalyzers.put(name.substring(0, name.length() - 1), a);
      } else {
        this.analyzers.put(name, a);
      }
    }

    @Override
    protected synchronized SynonymAnalyzer getWrappedAnalyzer(String fieldName) {
      if (this.analyzers.containsKey(fieldName))
        return this.analyzers.get(fieldName);
      // Exact names win, then prefix rules, then suffix rules. Order among several matching prefix
      // rules follows HashMap iteration, so it is not defined. The match is stored under the full
      // field name, so later lookups skip the scan.
      for (String prefix : this.startsWithAnalyzers.keySet()) {
        if (fieldName.startsWith(prefix)) {
          SynonymAnalyzer an = this.startsWithAnalyzers.get(prefix);
          this.analyzers.put(fieldName, an);
          return an;
        }
      }
      for (String suffix : this.endsWithAnalyzers.keySet()) {
        if (fieldName.endsWith(suffix)) {
          SynonymAnalyzer an = this.endsWithAnalyzers.get(suffix);
          this.analyzers.put(fieldName, an);
          return an;
        }
      }
      // Not found
      return nonAnalyzer;
    }
  }

  /**
   * The analyzer with the synonyms
   *
   */
  private static final class SynonymAnalyzer extends Analyzer {

    /**
     * Whether this field should be tokenized
     */
    private final boolean _filename, _tokenized, _stopwords, _lowercase;

    /**
     * If specified, the delimiter separating a prefix from the rest of the value for that field
     */
    private final String _prefixDelimiter;

    /**
     * If TRUE, a value without the delimiter is treated entirely as a prefix
     */
    private boolean _delimiterForQuery = false;

    /**
     * The synonym map
     */
    private final SynonymMap _synonyms;

    SynonymAnalyzer(boolean tokenized, boolean filename, boolean stopwords, boolean lowercase, String prefixDelimiter, SynonymMap synonyms) {
      this._tokenized = tokenized;
      this._filename = filename;
      this._lowercase = lowercase;
      this._stopwords = stopwords;
      this._prefixDelimiter = prefixDelimiter;
      this._synonyms = synonyms;
    }

    SynonymAnalyzer cloneKeepStopWords() {
      // Despite the name, this clone turns stop-word removal off so that stop words are kept.
      SynonymAnalyzer a = new SynonymAnalyzer(this._tokenized, this._filename, false, this._lowercase, this._prefixDelimiter, this._synonyms);
      a._delimiterForQuery = this._delimiterForQuery;
      return a;
    }

    SynonymAnalyzer cloneForQuery() {
      // For query analysis, a configured delimiter is replaced by a space. Query text like "prefix
      // rest" splits the same way the stored "prefix<delim>rest" did.
      SynonymAnalyzer a = new SynonymAnalyzer(this._tokenized, this._filename, this._stopwords, this._lowercase, this._prefixDelimiter !=  null? " " : null, this._synonyms);
      a._delimiterForQuery = true;
      return a;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
      // Filename wins over every other option. Untokenized fields become a single keyword token.
      Tokenizer tokenizer = this._filename ? new FilenameTokenizer() :
          !this._tokenized ? new KeywordTokenizer() : this._prefixDelimiter != null ? new PrefixTokenizer(this._prefixDelimiter, this._delimiterForQuery) : new StandardTokenizer();
      TokenStream stream = this._lowercase ? new LowerCaseFilter(tokenizer) : tokenizer;
      if (this._synonyms != null) {
        stream = new SynonymFilter(stream, this._synonyms, false);
      }
      if (this._stopwords) {
        stream = new StopFilter(stream, EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
      }
      // Accents are folded only on tokenized fields. Keyword and filename fields keep their
      // characters, unless a filename field is also set as tokenized.
      if (this._tokenized) {
        stream = new ASCIIFoldingFilter(stream);
      }
      return new TokenStreamComponents(tokenizer, stream);
    }

    }

  /**
   * Builds the synonym map from the synonyms XML file.
   */
  private static final class SynonymHandler extends DefaultHandler {

    private SynonymMap.Builder builder = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // Only localName is checked here, unlike the field handler, which also accepts qName. A
      // parser that is not namespace-aware may leave localName empty and skip all words.
      if ("word".equals(localName)) {
        String word = attributes.getValue("value");
        String syns = attributes.getValue("synonyms");
        if (!Strings.isEmpty(word) && !Strings.isEmpty(syns)) {
          if (this.builder == null)
            this.builder = new SynonymMap.Builder(false);
          // Each comma-separated synonym is added as given, including any spaces. Entries where
          // either the word or the list is empty are skipped, so the map stays null if none
          // remain.
          for (String synonym : syns.split(",")) {
            this.builder.add(new CharsRef(word), new CharsRef(synonym), true);
          }
        }
      }
    }

    SynonymMap getSynonyms() {
      try {
        return this.builder == null ? null : this.builder.build();
      } catch (IOException ex) {
        LOGGER.error("Failed to build synonyms map", ex);
        return null;
      }
    }

  }

  /**
   * Tokenizes field values made of a prefix followed by a delimiter and the rest of the value.
   */
  private static final class PrefixTokenizer extends Tokenizer {

    /**
     * Attributes for the field value
     */
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);

    /**
     * The delimiter to use to split the tokens with
     */
    private final String delimiter;
    private final boolean alwaysPrefix;

    /**
     * Whether the input has already been searched for the delimiter
     */
    private boolean delimiterSearched = false;

    /**
     * The scanner
     */
    private final StandardTokenizerImpl scanner;

    private int prefixLength = -1;
    private int finalOffset = -1;

    PrefixTokenizer(String del, boolean always) {
      this.delimiter = del;
      this.alwaysPrefix = always;
      this.scanner = new StandardTokenizerImpl(this.input);
    }

    @Override
    public boolean incrementToken() throws IOException {
      clearAttributes();

      // Find the delimiter
      if (!this.delimiterSearched) {
        // Only the first read of up to 1024 chars is searched for the delimiter and rescanned. A
        // longer value is cut at that read, so anything past it is never tokenized.
        char[] buffer = new char[1024];
        int read = this.input.read(buffer);
        if (read <= 0) return false;
        this.delimiterSearched = true;
        String content = new String(buffer, 0, read);
        // Delimiter is after some characters
        int delimiterIndex = content.indexOf(this.delimiter);
        // A delimiter at index 0 gives an empty prefix, so it is handled apart below. There no
        // prefix token is emitted and the whole rest of the value is scanned.
        if (delimiterIndex > 0) {
          // Save prefix
          String prefix = content.substring(0, delimiterIndex);
          this.prefixLength = prefix.length();
          this.termAtt.append(prefix);
          this.offsetAtt.setOffset(correctOffset(0), correctOffset(this.prefixLength));
          this.typeAtt.setType("<ALPHANUM>");
          // And create a new scanner with either the field value or the field value after the delimiter
          this.scanner.yyreset(new StringReader(content.substring(delimiterIndex + this.delimiter.length())));
          this.finalOffset = this.prefixLength + this.delimiter.length();
          return true;
        } else {
          // Delimiter is first character
          if (delimiterIndex == 0) {
            this.prefixLength = 0;
            this.finalOffset = this.delimiter.length();
            this.scanner.yyreset(new StringReader(content.substring(this.delimiter.length())));
          } else {
            // Delimiter not found
            // Always return the entire prefix?
            if (this.alwaysPrefix) {
              this.prefixLength = content.length();
              this.finalOffset = this.prefixLength;
              this.termAtt.append(content);
              this.offsetAtt.setOffset(correctOffset(0), correctOffset(content.length()));
              this.typeAtt.setType("<ALPHANUM>");
              return true;
            } else {
              // Nope, get all tokens from the input
              this.scanner.yyreset(new StringReader(content));
              this.finalOffset = content.length();
            }
          }
        }
      }

      // Get right token from the string after the delimiter
      int tokenType = this.scanner.getNextToken();
      if (tokenType == StandardTokenizerImpl.YYEOF) {
        return false;
      }
      // Returns actual term text
      this.scanner.getText(this.termAtt);
      int start = this.scanner.yychar();
      // A prefixLength of 0 (leading delimiter) still adds the delimiter length. This is because
      // the scanned text started after it.
      if (this.prefixLength >= 0) {
        start += this.prefixLength + this.delimiter.length();
      }
      this.finalOffset = correctOffset(start + this.termAtt.length());
      this.offsetAtt.setOffset(correctOffset(start), this.finalOffset);
      this.typeAtt.setType(StandardTokenizer.TOKEN_TYPES[tokenType]);

      return true;
    }

    @Override
    public void end() throws IOException {
      super.end();
      if (this.finalOffset >= 0) {
        this.offsetAtt.setOffset(this.finalOffset, this.finalOffset);
      }
    }

    @Override
    public void close() throws IOException {
      super.close();
      // Query clones and stop-word clones rely on state being cleared between values. Without
      // this, the next value would skip the delimiter search and read from the old scanner.
      this.scanner.yyreset(this.input);
      this.delimiterSearched = false;
      this.prefixLength = -1;
      this.finalOffset = -1;
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      this.scanner.yyreset(this.input);
      this.delimiterSearched = false;
    }

  }

  /**
   * Tokenizes a filename, returning its extension as a separate token.
   */
  private static final class FilenameTokenizer extends Tokenizer {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Used to detect where a token starts and ends.
     */
    private int offset = 0, bufferIndex = 0, dataLen = 0, finalOffset = 0;

    /**
     * Attributes for the field value
     */
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    /**
     * Stores the chars from the input as we iterate over them.
     */
    private final CharacterUtils.CharacterBuffer ioBuffer = CharacterUtils.newCharacterBuffer(BUFFER_SIZE);

    /**
     * Various variables used to know if a filename contains an extension.
     */
    private int extensionOffset = -1, extensionLength = -1;
    private boolean extensionReached = false, extensionDone = false;

    protected int normalize(int c) {
      return c;
    }

    @Override
    public boolean incrementToken() throws IOException {
      clearAttributes();

      int length = 0;
      int start = -1;
      int end = -1;
      char[] buffer = termAtt.buffer();
      boolean extensionAtStart = false;

      // Final extension also needs to be appended
      if (this.extensionReached && !this.extensionDone) {
        // The extension includes its leading dot, so its length counts the dot. For "report.pdf"
        // the second token is ".pdf" with length 4.
        if (this.extensionLength >= buffer.length - 1) {
          buffer = termAtt.resizeBuffer(this.extensionLength);
        }
        for (int i = this.extensionOffset; i < this.extensionOffset + this.extensionLength; i++) {
          final int c = Character.codePointAt(ioBuffer.getBuffer(), i, ioBuffer.getLength());
          length += Character.toChars(normalize(c), buffer, length);
        }
        termAtt.setLength(this.extensionLength);
        offsetAtt.setOffset(correctOffset(this.extensionOffset), this.finalOffset = correctOffset(this.extensionOffset + this.extensionLength));
        this.extensionDone = true;
        return true;
      }
      while (true) {
        // Load the new buffer if end of the buffer
        if (bufferIndex >= dataLen) {
          // When the loop reaches the extension boundary before it has emitted the extension, it
          // stops there. The next call then emits the extension through the branch at the top.
          if (this.extensionOffset != -1 && !this.extensionDone) {
            this.extensionReached = true;
            break;
          }
          offset += dataLen;
          CharacterUtils.fill(ioBuffer, input); // read supplementary char aware with CharacterUtils
          if (ioBuffer.getLength() == 0) {
            dataLen = 0; // so next offset += dataLen won't decrement offset
            if (length <= 0) {
              if (!this.extensionDone) {
                this.finalOffset = correctOffset(offset);
              }
              return false;
            } else break;// Done with document
          }
          dataLen = ioBuffer.getLength();
          bufferIndex = 0;
          // Extension detection only runs when one fill returns less than a full buffer. Names of
          // BUFFER_SIZE chars or more are tokenized on letters and digits with no separate
          // extension token.
          if (dataLen < BUFFER_SIZE) {
            for (int backwardsCounter = dataLen - 1; backwardsCounter >= 0; backwardsCounter--) {
              final int c = Character.codePointAt(ioBuffer.getBuffer(), backwardsCounter, ioBuffer.getLength());
              if (c == '.') {
                // A trailing dot yields no extension. Because the scan goes backwards, a dot at
                // index 0 means no other dot exists. Such names, like ".profile", are kept whole
                // as one token with the dot, because extensionAtStart accepts every char.
                if (backwardsCounter == dataLen - 1) {
                  // Filename finishes with a '.', ignore
                  break;
                } else if (backwardsCounter == 0) {
                  // Filename starts with a '.', search for further extensions
                  extensionAtStart = true;
                  this.extensionDone = true;
                  break;
                }
                this.extensionOffset = backwardsCounter;
                this.extensionLength = dataLen - backwardsCounter;
                // Shrinking dataLen hides the extension from the main loop, which then tokenizes
                // only the base name. For "a-b.txt" the tokens are "a", "b" and then ".txt".
                dataLen = backwardsCounter;
                break;
              }
            }
          }
        }
        final int c = Character.codePointAt(ioBuffer.getBuffer(), bufferIndex, ioBuffer.getLength());
        final int charCount = Character.charCount(c);
        bufferIndex += charCount;

        if (Character.isLetterOrDigit(c) || extensionAtStart) {
          if (length == 0) {
            // start of token
            start = offset + bufferIndex - charCount;
            end = start;
          } else if (length >= buffer.length - 1) {
            // check if a supplementary could run out of bounds
            buffer = termAtt.resizeBuffer(2 + length); // make sure a supplementary fits in the buffer
          }
          end += charCount;
          length += Character.toChars(normalize(c), buffer, length); // buffer it, normalized
        } else if (length > 0) {
          // filter non-letter/digit
          break;
        }
      }
      // start stays -1 when a call reaches the extension boundary without collecting any chars.
      // The recursive call then emits the pending extension or returns false.
      if (start == -1) {
        // Done with filename
        return incrementToken();
      } else {
        // Done with just the characters before the extension
        termAtt.setLength(length);
        offsetAtt.setOffset(correctOffset(start), this.finalOffset = correctOffset(end));
        return true;
      }
    }

    @Override
    public void end() throws IOException {
      super.end();
      // set final offset
      offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      bufferIndex = 0;
      offset = 0;
      dataLen = 0;
      finalOffset = 0;
      ioBuffer.reset(); // make sure to reset the IO buffer!!
      this.extensionLength = this.extensionOffset = -1;
      this.extensionReached = this.extensionDone = false;
    }

  }

}
