/*
 * Static lookups over the local SQLite store. Each method gets an SQLiteHandler bound to one
 * entity class from Globals and calls SQLiteHandler.load with a WHERE clause on an id or name
 * column and an optional ORDER BY column. It then casts the generic rows to the entity type. Most
 * single-item lookups return the first match or null; getNewsById and getAssessmentByAssessmentId
 * keep the last. List lookups return an empty list when nothing matches. Assessment lookups fill
 * each row's grade list through the grade-list methods, so they run one extra query per
 * assessment.
 */
package pl.meldabex.wu.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.data.entities.Assessment;
import pl.meldabex.wu.data.entities.Building;
import pl.meldabex.wu.data.entities.BuildingFloor;
import pl.meldabex.wu.data.entities.FieldOfStudy;
import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.GameStage;
import pl.meldabex.wu.data.entities.Information;
import pl.meldabex.wu.data.entities.News;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.data.entities.StudentTermGrade;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.data.entities.TeacherAssessment;
import pl.meldabex.wu.data.entities.TeacherGroup;
import pl.meldabex.wu.data.entities.TeacherTerm;
import pl.meldabex.wu.data.entities.TeacherTermGrade;
import pl.meldabex.wu.data.entities.Term;
import pl.meldabex.wu.singletons.Globals;

public class SQLUtils {

	 /**
	  * Looks up a field of study by its FieldOfStudyId column. No ORDER BY is given, so if several
	  * rows share the id, SQLite decides which one comes first.
	  */
	 public static FieldOfStudy getFieldOfStudyByServerId(Context context,int fieldOfStudyId) {
	        FieldOfStudy fieldOfStudy = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,FieldOfStudy.class);
	        // load requests every Data column of the entity class and builds one object per row;
	        // the int id is bound as its decimal string, e.g. 12 becomes "12".
	        List<Object> objects = sqLiteHandler.load("FieldOfStudyId = ?", new String[] { String.valueOf(fieldOfStudyId) }, null, null, null);
	        // Checking the size first makes an empty result return null rather than reach get(0),
	        // which throws on an empty list.
	        if(objects.size()>0)
	        {
	            fieldOfStudy =  (FieldOfStudy)objects.get(0);
	            return fieldOfStudy;
	        }
	        else
	        {
	            return null;
	        }


	    }

	    /**
	     * Same pattern, keyed on the TimetableId column of the StudentTimetable table.
	     */
	    public static StudentTimetable getStudentTimetableByServerId(Context context,int timetableId) {
	        StudentTimetable timeTable = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,StudentTimetable.class);
	        List<Object> objects = sqLiteHandler.load("TimetableId = ?", new String[] { String.valueOf(timetableId) }, null, null, null);
	        if(objects.size()>0)
	        {
	        	timeTable =  (StudentTimetable)objects.get(0);
	            return timeTable;
	        }
	        else
	        {
	            return null;
	        }


	    }

	 /**
	  * Keyed on GameId; returns the first matching game or null.
	  */
	 public static Game getGame(Context context,int gameId) {
	        Game g = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Game.class);
	        List<Object> objects = sqLiteHandler.load("GameId = ?  ", new String[] { String.valueOf(gameId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            g =  (Game)objects.get(0);
	            return g;
	        }
	        else
	        {
	            return null;
	        }


	    }
	 
	 /**
	  * Takes the id already as a string and binds it unchanged; getNewsById takes an int and
	  * returns the last match instead of the first.
	  */
	 public static News getNews(Context context,String newsId) {
	        News n = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,News.class);
	        List<Object> objects = sqLiteHandler.load("NewsId = ?  ", new String[] { newsId }, null, null, null);
	        if(objects.size()>0)
	        {
	            n =  (News)objects.get(0);
	            return n;
	        }
	        else
	        {
	            return null;
	        }


	    }

	 /**
	  * Keyed on StageId of the GameStage table.
	  */
	 public static GameStage getGameStage(Context context,int stageId) {
	        GameStage s = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,GameStage.class);
	        List<Object> objects = sqLiteHandler.load("StageId = ?  ", new String[] { String.valueOf(stageId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            s =  (GameStage)objects.get(0);
	            return s;
	        }
	        else
	        {
	            return null;
	        }


	    }
	 
	 /**
	  * The stageId argument is matched against the TermId column of the Term table.
	  */
	 public static Term getTerm(Context context,int stageId) {
	        Term s = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Term.class);
	        List<Object> objects = sqLiteHandler.load("TermId = ?  ", new String[] { String.valueOf(stageId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            s =  (Term)objects.get(0);
	            return s;
	        }
	        else
	        {
	            return null;
	        }


	    }

	 /**
	  * Same TermId lookup as getTerm, but through a handler bound to TeacherTerm, so it reads that
	  * entity's table.
	  */
	 public static TeacherTerm getTeacherTerm(Context context,int termId) {
	        TeacherTerm s = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,TeacherTerm.class);
	        List<Object> objects = sqLiteHandler.load("TermId = ?  ", new String[] { String.valueOf(termId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            s =  (TeacherTerm)objects.get(0);
	            return s;
	        }
	        else
	        {
	            return null;
	        }


	    }

	 
	 /**
	  * Keyed on BuildingId; null when no building has that id.
	  */
	 public static Building getBuilding(Context context,int buildingId) {
	        Building s = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Building.class);
	        List<Object> objects = sqLiteHandler.load("BuildingId = ?  ", new String[] { String.valueOf(buildingId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            s =  (Building)objects.get(0);
	            return s;
	        }
	        else
	        {
	            return null;
	        }


	    }
	 
	 /**
	  * Keyed on FloorId of the BuildingFloor table.
	  */
	 public static BuildingFloor getBuildingFloor(Context context,int floorId) {
	        BuildingFloor s = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,BuildingFloor.class);
	        List<Object> objects = sqLiteHandler.load("FloorId = ?  ", new String[] { String.valueOf(floorId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            s =  (BuildingFloor)objects.get(0);
	            return s;
	        }
	        else
	        {
	            return null;
	        }


	    }
	 
	 /**
	  * Keyed on RoomId; returns the first matching room or null.
	  */
	 public static Room getRoom(Context context,int servertId) {
	        Room s = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Room.class);
	        List<Object> objects = sqLiteHandler.load("RoomId = ?  ", new String[] { String.valueOf(servertId) }, null, null, null);
	        if(objects.size()>0)
	        {
	            s =  (Room)objects.get(0);
	            return s;
	        }
	        else
	        {
	            return null;
	        }


	    }
	 
	 /**
	  * Substring search on RoomShortName; the results come back sorted by that same column.
	  */
	 public static List<Room> getRoomsByName(Context context,String roomName) {
	        List<Room> rooms = new ArrayList<Room>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Room.class);
	        // The name is wrapped in % wildcards, so "12" matches "A12" and "120". A % or _ inside
	        // roomName also acts as a wildcard, because it is not escaped, and a null roomName is
	        // concatenated as the text null.
	        List<Object> objects = sqLiteHandler.load("RoomShortName LIKE ?  ", new String[] { "%" + roomName + "%" }, null, null,  "RoomShortName");
	        for(int i=0;i<objects.size();i++)
	        {
	            // add(i, ...) appends, because the list starts empty and i equals its current size
	            // on every pass.
	            rooms.add(i,(Room)objects.get(i));

	        }
	        
	        return rooms;
	    }

	 /**
	  * Returns every teacher term, ordered by Year ascending; the list is empty when the table has
	  * no rows.
	  */
	 public static List<TeacherTerm> getAllTeacherTerms(Context context) {
	        List<TeacherTerm> terms = new ArrayList<TeacherTerm>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,TeacherTerm.class);
	        List<Object> objects = sqLiteHandler.load(null, null, null, null, "Year");
	        for(int i=0;i<objects.size();i++)
	        {
	            terms.add(i,(TeacherTerm)objects.get(i));

	        }

	        return terms;
	    }
	 
	 /**
	  * All three of GrupaId, SPrzedmiotId and ZajeciaId must match; the three ids are bound in
	  * that order.
	  */
	 public static List<TeacherAssessment> getAllTeacherAssessements(Context context, int groupId, int subjectId, int classesId) {
	        List<TeacherAssessment> teacherTerms = new ArrayList<TeacherAssessment>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,TeacherAssessment.class);
	        List<Object> objects = sqLiteHandler.load("GrupaId = ? AND SPrzedmiotId= ? AND ZajeciaId= ?  ", new String[] { String.valueOf(groupId),String.valueOf(subjectId),String.valueOf(classesId) }, null, null, null);
	        for(int i=0;i<objects.size();i++)
	        {
	        	TeacherAssessment t= (TeacherAssessment)objects.get(i);
	        	// Each assessment triggers one more query for its grades, keyed on t.getId(), so 5
	        	// matches cost 6 queries in all.
	        	t.setListOfGrages(getAllTermGradesForTeacherAssessment(context, t.getId()));
	        	teacherTerms.add(t);

	        }

	        return teacherTerms;
	    }

	 
	 /**
	  * Terms of one field of study, ordered by their Number column.
	  */
	 public static List<Term> getAllTerms(Context context,int fieldOfStudyId) {
	        List<Term> terms = new ArrayList<Term>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Term.class);
	        List<Object> objects = sqLiteHandler.load("FieldOfStudyId = ?  ", new String[] { String.valueOf(fieldOfStudyId) }, null, null, "Number");
	        for(int i=0;i<objects.size();i++)
	        {
	            terms.add(i,(Term)objects.get(i));

	        }

	        return terms;
	    }
	 
	 /**
	  * Assessments of one term, in the order SQLite returns them, each with its student grades
	  * attached.
	  */
	 public static List<Assessment> getAllAssessments(Context context,int termId) {
	        List<Assessment> terms = new ArrayList<Assessment>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Assessment.class);
	        List<Object> objects = sqLiteHandler.load("TermId = ?  ", new String[] { String.valueOf(termId) }, null, null, null);
	        for(int i=0;i<objects.size();i++)
	        {
	        	Assessment t= (Assessment)objects.get(i);
	            t.setListOfGrages(getAllTermGradesForAssessment(context,t.getId()));
	            // objects.get(i) is the same object as t, so the grade list set just above stays
	            // attached to what is returned.
	            terms.add(i,(Assessment)objects.get(i));

	        }

	        return terms;
	    }

	 /**
	  * Grades are matched on the AssessementId column and sorted by TermOrder; the list is empty
	  * when the assessment has none.
	  */
	 public static List<StudentTermGrade> getAllTermGradesForAssessment(Context context,int assessmentId) {
	        List<StudentTermGrade> grades = new ArrayList<StudentTermGrade>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,StudentTermGrade.class);
	        List<Object> objects = sqLiteHandler.load("AssessementId = ?  ", new String[] { String.valueOf(assessmentId) }, null, null, "TermOrder");
	        for(int i=0;i<objects.size();i++)
	        {
	            grades.add(i,(StudentTermGrade)objects.get(i));

	        }

	        return grades;
	    }
	 
	 /**
	  * Same filter and order as getAllTermGradesForAssessment, but it reads TeacherTermGrade rows;
	  * getAllTeacherAssessements uses it to fill each teacher assessment.
	  */
	 public static List<TeacherTermGrade> getAllTermGradesForTeacherAssessment(Context context,int assessmentId) {
	        List<TeacherTermGrade> grades = new ArrayList<TeacherTermGrade>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,TeacherTermGrade.class);
	        List<Object> objects = sqLiteHandler.load("AssessementId = ?  ", new String[] { String.valueOf(assessmentId) }, null, null, "TermOrder");
	        for(int i=0;i<objects.size();i++)
	        {
	            grades.add(i,(TeacherTermGrade)objects.get(i));

	        }

	        return grades;
	    }


	 /**
	  * Teacher groups for one term, in the order SQLite returns them, since no ORDER BY is given.
	  */
	 public static List<TeacherGroup> getAllTeacherGroups(Context context,int termId) {
	        List<TeacherGroup> tg = new ArrayList<TeacherGroup>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,TeacherGroup.class);
	        List<Object> objects = sqLiteHandler.load("TermId = ?  ", new String[] { String.valueOf(termId) }, null, null, null);
	        for(int i=0;i<objects.size();i++)
	        {
	            tg.add(i,(TeacherGroup)objects.get(i));

	        }

	        return tg;
	    }

	 /**
	  * All news rows, with no filter and no ordering.
	  */
	 public static List<News> getAllNews(Context context) {
	        List<News> news = new ArrayList<News>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,News.class);
	        List<Object> objects = sqLiteHandler.load(null, null, null, null, null);
	        for(int i=0;i<objects.size();i++)
	        {
	        	news.add(i,(News)objects.get(i));

	        }

	        return news;
	    }
	 
	 /**
	  * All buildings, sorted by Name.
	  */
	 public static List<Building> getAllBuildings(Context context) {
	        List<Building> list = new ArrayList<Building>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Building.class);
	        List<Object> objects = sqLiteHandler.load(null, null, null, null, "Name");
	        for(int i=0;i<objects.size();i++)
	        {
	        	list.add(i,(Building)objects.get(i));

	        }

	        return list;
	    }
	 
	
	 /**
	  * All information entries, sorted by Title.
	  */
	 public static List<Information> getAllInformations(Context context) {
	        List<Information> list = new ArrayList<Information>();
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Information.class);
	        List<Object> objects = sqLiteHandler.load(null, null, null, null, "Title");
	        for(int i=0;i<objects.size();i++)
	        {
	        	list.add(i,(Information)objects.get(i));

	        }

	        return list;
	    }
	 
	 public static News getNewsById(Context context,int newsId) {
	        News n = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,News.class);
	        List<Object> objects = sqLiteHandler.load("NewsId = ?  ", new String[] { String.valueOf(newsId) }, null, null, null);
	        // Each pass overwrites n, so with several matching rows the last one is returned; with
	        // none, n stays null.
	        for(int i=0;i<objects.size();i++)
	        {
	            n =  (News)objects.get(i);
	        }
	           
	       
	            return n;

	    }
	 
	 /**
	  * Filters on the AssessmentId column, attaches grades to every match and returns the last
	  * one, or null when nothing matches.
	  */
	 public static Assessment getAssessmentByAssessmentId(Context context,int assessmentId) {
	        Assessment assessment = null;
	        SQLiteHandler sqLiteHandler = Globals.getSQLiteHandler(context,Assessment.class);
	        List<Object> objects = sqLiteHandler.load("AssessmentId = ?  ", new String[] { String.valueOf(assessmentId) }, null, null, null);
	        for(int i=0;i<objects.size();i++)
	        {
	        	assessment = (Assessment)objects.get(i);
	            // Grades are fetched with assessment.getId(), not with the assessmentId argument,
	            // so they follow the id the loaded entity holds.
	            assessment.setListOfGrages(getAllTermGradesForAssessment(context,assessment.getId()));
	        }
	           
	       
	            return assessment;

	    }
	 
}
