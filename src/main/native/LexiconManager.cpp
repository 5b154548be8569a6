// NlpLexiconManagerJNI: the native side of tornado.nlp.LexiconManager. A lexicon DB is the text file
// <DBPath>/<dbName>.related or .similar, a subject a line: subject<TAB>text,weight<TAB>...
// Its word index <file>.idx has a word a line: word<TAB>subject<TAB>...
#include <jni.h>
#include <atomic>
#include <cstdlib>
#include <fstream>
#include <map>
#include <sstream>
#include <string>
#include <vector>
using namespace std;
typedef map<string, vector<string> > Table;

struct Mgr { int type; bool init; string file; Table lex; };
struct Merge { int type; atomic<int> done{0}, total{0}; };

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_tornado_nlp_LexiconManager_##name

static string Str(JNIEnv* env, jstring s)
{
	const char* c = env->GetStringUTFChars(s, 0);
	string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

// The ini's DBPath; -1 when the ini can't be read, -2 when it names none.
static int DBPath(JNIEnv* env, jstring ini, string& dir)
{
	ifstream in(Str(env, ini).c_str());
	if (!in) return -1;
	string line;
	while (getline(in, line))
		if (line.compare(0, 7, "DBPath=") == 0) dir = line.substr(7);
	return dir.empty() ? -2 : 1;
}

static string DBFile(JNIEnv* env, const string& dir, jstring db, int type)
{
	return dir + '/' + Str(env, db) + (type ? ".similar" : ".related");
}

// Splits "text,weight" at its last comma; false unless the weight is an integer.
static bool ParseTerm(const string& s, string& text, long& weight)
{
	size_t c = s.rfind(',');
	if (c == string::npos || c + 1 == s.size()) return false;
	char* end;
	weight = strtol(s.c_str() + c + 1, &end, 10);
	text = s.substr(0, c);
	return *end == 0;
}

static bool Load(const string& file, Table& t)
{
	ifstream in(file.c_str());
	string line, f;
	while (getline(in, line))
	{
		istringstream ls(line);
		getline(ls, f, '\t');
		vector<string>& v = t[f];
		while (getline(ls, f, '\t')) v.push_back(f);
	}
	return in.eof();
}

static int Save(const string& file, const Table& t)
{
	ofstream out(file.c_str());
	for (auto& k : t)
	{
		out << k.first;
		for (auto& f : k.second) out << '\t' << f;
		out << '\n';
	}
	return out.flush() ? 1 : -4;
}

static jobjectArray Array(JNIEnv* env, const vector<string>& v)
{
	jobjectArray a = env->NewObjectArray(v.size(), env->FindClass("java/lang/String"), 0);
	for (size_t i = 0; i < v.size(); i++) env->SetObjectArrayElement(a, i, env->NewStringUTF(v[i].c_str()));
	return a;
}

JNI(jlong, JLexiMgr_1New)(JNIEnv*, jobject, jint type) { return (jlong)new Mgr{type, false}; }
JNI(void, JLexiMgr_1Delete)(JNIEnv*, jobject, jlong h) { delete (Mgr*)h; }

JNI(jint, JLexiMgr_1Initialization)(JNIEnv* env, jobject, jlong h, jstring ini, jstring db)
{
	Mgr* m = (Mgr*)h;
	string dir;
	int r = DBPath(env, ini, dir);
	if (r < 0) return r;
	m->file = DBFile(env, dir, db, m->type);
	m->lex.clear();
	Load(m->file, m->lex);
	m->init = true;
	return 1;
}

JNI(jint, JLexiMgr_1AddSubjectTerm)(JNIEnv* env, jobject, jlong h, jstring subject, jobjectArray arr)
{
	Mgr* m = (Mgr*)h;
	if (!m->init) return -1;
	vector<string> v(env->GetArrayLength(arr));
	string text;
	long weight;
	for (size_t i = 0; i < v.size(); i++)
		if (!ParseTerm(v[i] = Str(env, (jstring)env->GetObjectArrayElement(arr, i)), text, weight)) return -2;
	m->lex[Str(env, subject)] = v;
	return Save(m->file, m->lex);
}

JNI(jobjectArray, JLexiMgr_1GetSubjectTerm)(JNIEnv* env, jobject, jlong h, jstring subject)
{
	Mgr* m = (Mgr*)h;
	if (!m->init) return 0;
	auto f = m->lex.find(Str(env, subject));
	return Array(env, f == m->lex.end() ? vector<string>() : f->second);
}

JNI(jint, JLexiMgr_1DeleteSubjectTerm)(JNIEnv* env, jobject, jlong h, jstring subject)
{
	Mgr* m = (Mgr*)h;
	if (!m->init) return -1;
	if (!m->lex.erase(Str(env, subject))) return 0;
	return Save(m->file, m->lex);
}

// Reads the index as it is now, so one built after Initialization is seen.
JNI(jobjectArray, JLexiMgr_1GetSubjectTermsByWord)(JNIEnv* env, jobject, jlong h, jstring word, jint nMax)
{
	Mgr* m = (Mgr*)h;
	Table idx;
	if (!m->init || !Load(m->file + ".idx", idx)) return 0;
	vector<string>& v = idx[Str(env, word)];
	if ((int)v.size() > nMax) v.resize(nMax < 0 ? 0 : nMax);
	return Array(env, v);
}

JNI(jlong, JMergeDB_1New)(JNIEnv*, jclass, jint type) { return (jlong)new Merge{type}; }
JNI(void, JMergeDB_1Delete)(JNIEnv*, jclass, jlong h) { delete (Merge*)h; }

// Called from another thread while Execute runs: it reads only the atomic counters.
JNI(jstring, JMergeDB_1GetProgress)(JNIEnv* env, jclass, jlong h)
{
	Merge* g = (Merge*)h;
	return env->NewStringUTF(("MergeIndexDB " + to_string(g->done) + '/' + to_string(g->total)).c_str());
}

// Writes dstDB as the union of srcDBs, summing the weights of a term that several give one subject.
JNI(jint, JMergeDB_1Execute)(JNIEnv* env, jclass, jlong h, jstring ini, jobjectArray src, jstring dst)
{
	Merge* g = (Merge*)h;
	string dir, text, other;
	long weight, sum;
	int r = DBPath(env, ini, dir);
	if (r < 0) return r;
	Table lex;
	g->total = env->GetArrayLength(src);
	for (g->done = 0; g->done < g->total; g->done++)
	{
		Table one;
		if (!Load(DBFile(env, dir, (jstring)env->GetObjectArrayElement(src, g->done), g->type), one)) return -3;
		for (auto& s : one)
		{
			vector<string>& v = lex[s.first];
			for (auto& term : s.second)
			{
				ParseTerm(term, text, weight);
				auto i = v.begin();
				while (i != v.end() && (ParseTerm(*i, other, sum), other != text)) i++;
				if (i == v.end()) v.push_back(term);
				else *i = text + ',' + to_string(sum + weight);
			}
		}
	}
	return Save(DBFile(env, dir, dst, g->type), lex);
}

// Maps each white-space word of each subject to the subjects that hold it.
JNI(jint, JAutowordIndexing)(JNIEnv* env, jclass, jint type, jstring ini, jstring db)
{
	string dir, word;
	int r = DBPath(env, ini, dir);
	if (r < 0) return r;
	string file = DBFile(env, dir, db, type);
	Table lex, idx;
	if (!Load(file, lex)) return -3;
	for (auto& s : lex)
	{
		istringstream words(s.first);
		while (words >> word)
		{
			vector<string>& v = idx[word];
			if (v.empty() || v.back() != s.first) v.push_back(s.first);
		}
	}
	return Save(file + ".idx", idx);
}
