/*
 * Data holder for one exercise: the constructor hands the time, bid and JSON item to ExerciseBase
 * and copies the other values into public fields. The nested types model its position, answer
 * options, text, tabs, progress items with time limits, ranges and progress, and attached
 * materials. Most helper predicates compare a stored code with a fixed number. createDefaultTabs
 * builds the fixed default tab list from app strings.
 */
package com.bravano.vvportal.exercise;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExerciseInfo extends ExerciseBase {
	
	public int mode;
	public int index;
	public String title;
	public int type;
	public String subjectName;
	public String author;
	public String summary;
	public int duration;
	public int limit;
	public String answer;
	public String coverUrl;
	public ExerciseInfoText info;
	public String remark;
	public String hint;
	public ExercisePosition position;
	public int rank;
	public int score;
	public int grade;
	public int status;
	public String groupName;
	public int chapterId;
	public int sectionId;
	public String subjectCode;
	public String subjectKey;
	public String groupCode;
	public int pageCount;
	public int difficulty;
	public int attempts;
	public int startTime;
	public int endTime;
	public int sort;
	public int flags;
	public int viewCount;
	public int weight;
	public String contentUrl;
	public List<ExerciseTab> options;
	public List<ExerciseMaterial> materials;
	public String tip;
	public int total;
	public int groupId;
	public List<ExerciseOption> items;
	public List<ExerciseItem> progressItems;
	
	/**
	 * Arguments are positional and many neighbours share a type (runs of int and String), so a
	 * caller that swaps two of them still compiles but fills the wrong fields. Values are stored
	 * as given, with no copying or checks.
	 */
	public ExerciseInfo(long time, int bid, JSONObject item, int id, int pageCount,
						int chapterId, int sectionId, int index,
						String author, String summary, int duration, int limit, String coverUrl, String contentUrl,
						int difficulty, String hint, int attempts, String answer, int startTime, int endTime, int weight, int sort,
						int flags, String remark, int viewCount, List<ExerciseOption> items, int mode, String groupName, int groupId, String groupCode,
						ExerciseInfoText info, ExercisePosition position,
						List<ExerciseMaterial> materials, String tip, int total,
						List<ExerciseItem> progressItems, int status, int grade, int rank,
						int score, String subjectName, String subjectCode, String subjectKey, int type, String title, List<ExerciseTab> options
	) {
		// Java requires the superclass constructor to run first; ExerciseBase receives the time,
		// bid and JSON item.
		super(time, bid, item);
		this.options = options;
		this.title = title;
		this.type = type;
		this.subjectName = subjectName;
		this.subjectCode = subjectCode;
		this.subjectKey = subjectKey;
		this.rank = rank;
		this.score = score;
		this.grade = grade;
		this.status = status;
		this.index = index;
		this.pageCount = pageCount;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
		this.author = author;
		this.summary = summary;
		this.duration = duration;
		this.limit = limit;
		this.coverUrl = coverUrl;
		this.contentUrl = contentUrl;
		this.difficulty = difficulty;
		this.hint = hint;
		this.attempts = attempts;
		this.answer = answer;
		this.startTime = startTime;
		this.endTime = endTime;
		this.weight = weight;
		this.sort = sort;
		this.flags = flags;
		this.remark = remark;
		this.viewCount = viewCount;
		this.items = items;
		this.mode = mode;
		this.groupName = groupName;
		this.groupId = groupId;
		this.groupCode = groupCode;
		this.info = info;
		this.position = position;
		this.materials = materials;
		this.tip = tip;
		this.total = total;
		this.progressItems = progressItems;
	}
	
	/**
	 * Records where an exercise points to: a target id and type, plus a timestamp.
	 */
	public static class ExercisePosition {
		public int targetId;
		public int targetType;
		public long timestamp;
		
		public ExercisePosition(int targetId, int targetType, long timestamp) {
			this.targetId = targetId;
			this.targetType = targetType;
			this.timestamp = timestamp;
		}
		
	}
	
	/**
	 * Each predicate tests kind against one fixed code. The no-arg constructor leaves kind at 0,
	 * so all four return false.
	 */
	public static class ExerciseOption {
		public int kind;
		public String value;
		
		public ExerciseOption() {
		
		}
		
		public ExerciseOption(int kind, String value, int id,
							  int order) {
			this.kind = kind;
			this.value = value;
		}
		
		public boolean isFour() {
			return this.kind == 4;
		}
		
		public boolean isOne() {
			return this.kind == 1;
		}
		
		public boolean isThree() {
			return this.kind == 3;
		}
		
		public boolean isSix() {
			return this.kind == 6;
		}
	}
	
	public static class ExerciseInfoText {
		public String subTitle;
		public String content;
		public String pages;
		
		public ExerciseInfoText(String subtitle, String content, String pages) {
			this.subTitle = subtitle;
			this.content = content;
			this.pages = pages;
		}
	}
	
	public static class ExerciseTab {
		public int key;
		public String value;
		public int num;
		public String icon;
		
		public ExerciseTab() {
		
		}
		
		public ExerciseTab(int key, String value, int num, String icon) {
			this.key = key;
			this.value = value;
			this.num = num;
			this.icon = icon;
		}
		
		/**
		 * Returns a new list of eleven tabs on each call, in the fixed key order 9, 1, 6, 3, 4, 2,
		 * 5, 12, 13, 11, 14. Labels come from VVPApplication.instance, so it must run after that
		 * instance is set. Key 3 gets an empty label, and every tab starts with num 0 and no icon.
		 */
		public static List<ExerciseTab> createDefaultTabs() {
			List<ExerciseTab> options = new ArrayList<>();
			options.add(new ExerciseTab(9, VVPApplication.instance.getString(R.string.sts_15047), 0, null));
			options.add(new ExerciseTab(1, VVPApplication.instance.getString(R.string.sts_15042), 0, null));
			options.add(new ExerciseTab(6, VVPApplication.instance.getString(R.string.sts_15024), 0, null));
			options.add(new ExerciseTab(3, "", 0, null));
			options.add(new ExerciseTab(4, VVPApplication.instance.getString(R.string.sts_16006), 0, null));
			options.add(new ExerciseTab(2, VVPApplication.instance.getString(R.string.sts_15044), 0, null));
			
			options.add(new ExerciseTab(5, VVPApplication.instance.getString(R.string.sts_15049), 0, null));
			options.add(new ExerciseTab(12, VVPApplication.instance.getString(R.string.sts_15050), 0, null));
			options.add(new ExerciseTab(13, VVPApplication.instance.getString(R.string.sts_15051), 0, null));
			options.add(new ExerciseTab(11, VVPApplication.instance.getString(R.string.my_classroom), 0, null));
			options.add(new ExerciseTab(14, VVPApplication.instance.getString(R.string.feedback), 0, null));
			
			
			return options;
		}
	}
	
	public static class ExerciseItem {
		public int id;
		public String content;
		public int type;
		public int sort;
		public int free;
		public ItemTimeLimit limit;
		public ItemRange range;
		public ItemProgress progress;
		public String fileUrl;
		
		public ExerciseItem() {
		
		}
		
		public ExerciseItem(int id, String content, int type, int sort, int free,
							ItemTimeLimit limit, ItemRange range, ItemProgress progress, String fileUrl) {
			this.id = id;
			this.content = content;
			this.type = type;
			this.sort = sort;
			this.free = free;
			this.limit = limit;
			this.range = range;
			this.progress = progress;
			this.fileUrl = fileUrl;
		}
		
		/**
		 * Only the value 1 counts as free; 0 and any other value do not.
		 */
		public boolean isFree() {
			return this.free == 1;
		}
		
		/**
		 * True for exactly four type codes: 7, 9, 11 and 13.
		 */
		public boolean isMediaType() {
			return (this.type == 7 || this.type == 9 || this.type == 11 || this.type == 13);
		}
		
		public static class ItemTimeLimit {
			public int mode;
			public long startTime;
			public long endTime;
			
			public ItemTimeLimit(int mode, long startTime, long endTime) {
				this.mode = mode;
				this.startTime = startTime;
				this.endTime = endTime;
			}
			
			/**
			 * Compares whole seconds since the epoch with inclusive bounds, without looking at
			 * mode. Negative or reversed bounds are never valid. For example, start 100 and end
			 * 200 are valid at 150 and 200 but not at 201.
			 */
			public boolean isValid() {
				long currentTime = System.currentTimeMillis() / 1000;
				return (this.startTime >= 0 && this.endTime >= 0 && this.endTime >= this.startTime) &&
						(currentTime >= this.startTime && currentTime <= this.endTime);
			}
			
			/**
			 * Timed limits are those with mode 2.
			 */
			public boolean isTimed() {
				return this.mode == 2;
			}
		}
		
		public static class ItemRange {
			public int from;
			public int to;
			
			public ItemRange(int from, int to) {
				this.from = from;
				this.to = to;
			}
		}
		
		public static class ItemProgress {
			public int current;
			public int total;
			
			public ItemProgress(int current, int total) {
				this.current = current;
				this.total = total;
			}
		}
		
	}
	
	
	/**
	 * Serializable, and its MaterialLink field must be too, so a material can be serialized
	 * together with its file link.
	 */
	public static class ExerciseMaterial implements Serializable {
		public String mime;
		public MaterialLink file;
		public long sid;
		public int status;
		public int openFlag;
		public int ready;
		public String oid;
		public int kind;
		
		public ExerciseMaterial() {
		
		}
		
		public ExerciseMaterial(String mime, MaterialLink file, long sid, int status,
								int openFlag, int ready, String oid, int kind) {
			this.mime = mime;
			this.file = file;
			this.sid = sid;
			this.status = status;
			this.openFlag = openFlag;
			this.ready = ready;
			this.oid = oid;
			this.kind = kind;
		}
		
		/**
		 * Each of these three predicates is true only when its field is exactly 1.
		 */
		public boolean isPublished() {
			return this.status == 1;
		}
		
		public boolean isLocked() {
			return this.openFlag == 1;
		}
		
		public boolean isHidden() {
			return this.ready == 1;
		}
		
		public static class MaterialLink implements Serializable {
			public String fileUrl;
			public String fileName;
			public String fileExt;
			
			public MaterialLink(String fileUrl, String fileName, String fileExt) {
				this.fileUrl = fileUrl;
				this.fileName = fileName;
				this.fileExt = fileExt;
			}
		}
		
	}
}
