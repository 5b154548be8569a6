/*
 * Wraps a native lexicon library, loaded once when the class is initialised, behind Java methods
 * that pass opaque native handles. Each instance owns one lexicon handle, created by the
 * constructor for a lexicon type; Initialization, the subject-term calls and Close all use that
 * handle, and Close zeroes it. After Close, every instance method returns -1 or null. The static
 * UpdateIndexDB merges source databases into a destination and then runs auto-word indexing,
 * recording its stage in static fields. GetUpdateIndexDBProgress can poll that stage from another
 * thread.
 */
package tornado.nlp;

import java.util.Iterator;
import java.util.Set;

public class LexiconManager {
	/**
	 * Each constant selects the native type code, 0 for RELATED_TERM and 1 for SIMILAR_TERM, in
	 * the constructor, UpdateIndexDB and testAutoWordsIndex.
	 */
	public static enum LexiconType
	{
		RELATED_TERM,
		SIMILAR_TERM
	};
	
	public static class Term
	{
		public Term(String termString, int weight)
		{
			this.termString = termString;
			this.weight = weight;
		}
		public String getTermString() {
			return termString;
		}
		public void setTermString(String termString) {
			this.termString = termString;
		}
		public int getWeight() {
			return weight;
		}
		public void setWeight(int weight) {
			this.weight = weight;
		}
		/**
		 * Gives the text form the native add call receives; for example a term "river" with weight
		 * 5 becomes "river,5".
		 */
		public String toString()
		{
			return ( termString + ',' + Integer.toString(weight) );
		}
		
		private String termString;
		private int weight;
	};
	
	
	
	/**
	 * Stage codes kept in UPDATE_STATE, which GetUpdateIndexDBProgress maps to a status string.
	 */
	private static final int UPDATE_OFF 		= 0x00; 		 
	private static final int UPDATE_ON_MERGE 	= 0x01; 
	private static final int UPDATE_ON_INDEX	= 0x02; 
	private static int      UPDATE_STATE		= UPDATE_OFF;
	
	/**
	 * One static slot for the running merge, shared with the progress method; zero means no live
	 * merge handle.
	 */
	private static long   	m_MergeDBHandler  	= 0;
	/**
	 * Zero means not created or already closed; every instance method tests this before calling
	 * native code.
	 */
	private long 		  	m_LexiconMgrHandler = 0;
	
	private String          m_IniFile 			= null;
	private String          m_DBName 			= null;
		
	static {
		System.loadLibrary("NlpLexiconManagerJNI");
	}
	
	private static native long   JMergeDB_New(int type);
	private static native int    JMergeDB_Execute(long handler,String iniFile,String[] srcDBs, String dstDB);
	private static native String JMergeDB_GetProgress(long handler);	
	private static native void   JMergeDB_Delete(long handler);
	
	private static native int    JAutowordIndexing(int type,String iniFile,String dbName);
	
	private native long   		 JLexiMgr_New(int type);
	private native int    	     JLexiMgr_Initialization(long handler, String iniFile, String dbName);
	private native int    		 JLexiMgr_AddSubjectTerm(long handler,String strSubjectTerm, String[] strTermInfoArr);
	private native String[]      JLexiMgr_GetSubjectTerm (long handler,String strSubjectTerm);
	private native int           JLexiMgr_DeleteSubjectTerm(long handler,String strSubjectTerm);
	private native String[]      JLexiMgr_GetSubjectTermsByWord(long handler,String strSubjectTerm,int nMax);
	private native void          JLexiMgr_Delete(long handler);
	
	
	/**
	 * Copies the terms into an array of "term,weight" strings in the set's iteration order; an
	 * empty set sends an empty array.
	 */
	private int AddSubjectTerm( long handler, String strSubjectTerm, Set<Term> setTerms)
	{		
		String strTermInfoArr[] = new String[setTerms.size()];
		int i = 0;
		for(Iterator<Term> iter = setTerms.iterator();iter.hasNext();i++)
		{
			strTermInfoArr[i] = iter.next().toString();
		}
	
		return JLexiMgr_AddSubjectTerm(handler,strSubjectTerm,strTermInfoArr);
	}
	
	/**
	 * A null type throws NullPointerException at the switch; the default branch leaves the handle
	 * at zero.
	 */
	public LexiconManager(LexiconType lexiconType)
	{
		switch(lexiconType)
		{
		case RELATED_TERM:
			m_LexiconMgrHandler = JLexiMgr_New(0);
			break;
		case SIMILAR_TERM:
			m_LexiconMgrHandler = JLexiMgr_New(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Empty paths or a zero handle return -1 before anything is stored, and a null path throws at
	 * length(). A negative native status is passed back, while any other status, zero included,
	 * becomes 1.
	 */
	public int Initialization(String iniFile, String dbName)
	{		
		if( m_LexiconMgrHandler == 0 || iniFile.length() == 0 || dbName.length() == 0 )
			return -1;
		
		
		m_IniFile = iniFile;
		m_DBName = dbName;
		
		int nStatus = JLexiMgr_Initialization(m_LexiconMgrHandler,m_IniFile,m_DBName);
		if( nStatus < 0 )
			return nStatus;
		
		return 1;
	}
	public int AddSubjectTerm(String strSubjectTerm, Set<Term> setTerms)
	{
		if( m_LexiconMgrHandler == 0)
			return -1;
				
		return AddSubjectTerm(m_LexiconMgrHandler,strSubjectTerm,setTerms);
	};
	
	/*
	 *  get termInfoarray
	 * 1. the same as input parameter of JLexiMgr_AddSubjectTerm function
	 * 2. if return null,get data failed.if empty,get data success but term is empty 
	 */
	public String[] GetSubjectTerm(String strSubjectTerm)
	{
		if( m_LexiconMgrHandler == 0)
			return null;
		
		return JLexiMgr_GetSubjectTerm(m_LexiconMgrHandler,strSubjectTerm);
		
	}
	
	public int DeleteSubjectTerm(String strSubjectTerm)
	{
		if( m_LexiconMgrHandler == 0 )
			return -1;
		
		return JLexiMgr_DeleteSubjectTerm(m_LexiconMgrHandler,strSubjectTerm);
	}
	
	public String[] GetSubjectTermsByWord(String strSubject,int nMax)
	{
		if( m_LexiconMgrHandler == 0)
			return null;
		
		return JLexiMgr_GetSubjectTermsByWord(m_LexiconMgrHandler,strSubject,nMax);
	}
	
	/**
	 * Zeroing the handle makes a second Close a no-op and stops later calls from reaching the
	 * deleted native object.
	 */
	public void Close()
	{
		if( m_LexiconMgrHandler == 0)
			return ;
		
		JLexiMgr_Delete(m_LexiconMgrHandler);
		m_LexiconMgrHandler = 0;
	}
	
	/**
	 * Returns true only if the merge returns 1 and then the indexing of dstDB with the same type
	 * code also returns 1.
	 */
	public static boolean UpdateIndexDB(LexiconType lexiconType,String iniPath,String[] srcDBs,String dstDB)
	{
		boolean bFinished = false;
		
		switch(lexiconType)
		{
		case RELATED_TERM:
		
			// The stage is set before the handle is assigned, so a poll in that gap sees a zero
			// handle and gets "MergeIndexDB".
			UPDATE_STATE = UPDATE_ON_MERGE;
			m_MergeDBHandler = JMergeDB_New(0);
			if( JMergeDB_Execute(m_MergeDBHandler,iniPath,srcDBs,dstDB) == 1 )
			{
				// The merge handle is released and cleared under the class lock that progress
				// holds, so progress never reaches a deleted native handle.
				UPDATE_STATE = UPDATE_ON_INDEX;
				synchronized(LexiconManager.class)
				{
					JMergeDB_Delete(m_MergeDBHandler);
					m_MergeDBHandler = 0;
				}
				
				if( JAutowordIndexing(0,iniPath,dstDB) == 1)
					bFinished = true;
			}
			break;
			
		case SIMILAR_TERM:
			
			UPDATE_STATE = UPDATE_ON_MERGE;
			m_MergeDBHandler = JMergeDB_New(1);
			if( JMergeDB_Execute(m_MergeDBHandler,iniPath,srcDBs,dstDB) == 1)
			{
				UPDATE_STATE = UPDATE_ON_INDEX;
				synchronized(LexiconManager.class)
				{
					JMergeDB_Delete(m_MergeDBHandler);
					m_MergeDBHandler = 0;
				}
				
				if( JAutowordIndexing(1, iniPath, dstDB) == 1)
					bFinished = true;
			}
			
			break;
			
		default:
			break;
		}
		
		// The state always returns to off, after success or failure, so progress reads
		// "Update_OFF" once this method returns; a failed merge's handle is released here.
		synchronized(LexiconManager.class)
		{
			JMergeDB_Delete(m_MergeDBHandler);
			m_MergeDBHandler = 0;
		}
		UPDATE_STATE = UPDATE_OFF;
		return bFinished;
	}
	
	/**
	 * Shares the class lock with the blocks that delete the merge handle, so the handle cannot be
	 * freed during a native progress read.
	 */
	public static synchronized String GetUpdateIndexDBProgress()
	{
		switch(UPDATE_STATE)
		{
		case UPDATE_OFF:
			return "Update_OFF";
		case UPDATE_ON_MERGE:
			if( m_MergeDBHandler != 0 )
				return JMergeDB_GetProgress(m_MergeDBHandler);
			return "MergeIndexDB";
		case UPDATE_ON_INDEX:
			return "AutoWordIndexing";
		default:
			return "Update_OFF";
		}
	}
	
	/**
	 * Runs only the indexing step on dstDB with the type's code, skipping the merge and the stage
	 * tracking.
	 */
	public static boolean testAutoWordsIndex(LexiconType lexiconType,String iniPath,String dstDB)
	{
		int k = -1;
		switch(lexiconType)
		{
		case RELATED_TERM:
			k = 0;
			break;
		case SIMILAR_TERM:
			k = 1;
			break;
		default:
			break;
		}
		
		return JAutowordIndexing(k,iniPath,dstDB) == 1;
	}
}
