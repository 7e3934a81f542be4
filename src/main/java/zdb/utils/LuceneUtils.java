/*
 * Creates Lucene analyzers by reflection: the name-based overload loads the class and delegates to
 * the class-based one, which tries a constructor taking a Version with ZDB.defaultLuceneVersion,
 * then a no-argument constructor.
 */
package zdb.utils;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;

import zdb.client.ZDB;
import zdb.core.Indexer;
import zdb.exceptions.UnexpectedException;

public class LuceneUtils {

	private static Logger logger = Logger.getLogger(Indexer.class);
	
	@SuppressWarnings("unchecked")
	public static Analyzer instanciateDefaultVersionAnalyzer(String analyzerClass) {
		try {
			// The cast is unchecked, so the loaded class is not verified as an Analyzer here.
			return instanciateDefaultVersionAnalyzer((Class<? extends Analyzer>) Class.forName(analyzerClass));
		} catch (ClassNotFoundException e) {
			throw new UnexpectedException("analyzerClass was not found", e);
		}
	}

	public static <T extends Analyzer> T instanciateDefaultVersionAnalyzer(Class<T> analyzerClass) {
		try {
			Constructor<T> c = analyzerClass.getDeclaredConstructor(Version.class);
			return c.newInstance(ZDB.defaultLuceneVersion);
		} catch (Exception e) {
			logger.trace("constructor with Version not found, try the nullary one", e);
		}
		try {
			Constructor<T> c = analyzerClass.getDeclaredConstructor();
			return c.newInstance();
		} catch (Exception e) {
			logger.error("none of the expected constructors were found!", e);
			// Only the no-argument attempt's exception is attached as the cause.
			throw new RuntimeException("none of the expected constructors were found!", e);
		}
	}

}
