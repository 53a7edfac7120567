/*
 * Runs a Processing window that merges measurement files. Files or folders dropped on the window
 * are parsed by ImportFile into a Data linked list of OneData records. The [e] key makes
 * ExportFile write each record as one tab-separated line of merged.txt in the chosen folder and
 * then clears the list. draw repaints the key help, export folder, import count and latest status
 * each frame. The helper classes are inner classes of the sketch, so they call its loadStrings,
 * millis, text and createWriter directly and share one ShortMessage for status and errors.
 */
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import processing.core.PApplet;

public class gokuraku_merge extends PApplet {

  /**
   * Shared state built once in setup and used by draw, the key handler and the drop handler.
   */
  Data          data;
  ImportFile    im_file;
  ExportFile    ex_file;
  ShortMessage  shortMessage;
  
  /**
   * Window size in pixels; draw sets the surface back to it every frame, so any user resize is
   * undone.
   */
  final int     Scr_w = 800;
  final int     Scr_h = 360;
  
  DropTarget    dropTarget;
  Component     component;  
  
  public void setup() { 

    data = new Data();
    im_file = new ImportFile();
    ex_file = new ExportFile();
    shortMessage = new ShortMessage();
    
    surface.setResizable(true);
    drop_init();
    
  }

  public void draw()
  {
    int x,y;
    final int dx = 100;
    final int dy = 40;
    
    x = 16;
    y = 40;
    
    surface.setSize(Scr_w, Scr_h);
    
    fill(72,72,72);
    // The background is redrawn over the previous frame before the text is drawn, so old text does
    // not pile up.
    rect(0,0,Scr_w-1,Scr_h-1);

    fill(180,180,255);  
    
    textSize(28);
    text("Gokuraku merge (@sample_user) Ver."+Version, x, y);
    y += dy;
    textSize(24);
    fill(180,180,255);
    text("[f]",x, y); 
    text(": select export folder",x+dx, y);
    y += dy;

    text("[c]",x, y);
    text(": clear data",x+dx, y);
    y += dy;
    
    text("[e]",x, y);
    text(": export merged data",x+dx, y);
    y += dy;

    text("[ESC]",x, y);
    text(": quit",x+dx, y);
    y += dy;
    
    y += 16;
    textSize(16);
    text("Folder: "+ex_file.export_folder,x, y);
    y += dy;
    
    if (data.num > 0) {
      text("Imported "+data.num+" files",x, y);
    } else {
      text("Imported no files",x, y);      
    }
    y += dy;
    
    shortMessage.display_short_message(x, y);
    y += dy;

  } 

  public void keyPressed() {
    
    // Letters are compared with keyCode. f opens a folder chooser at the current export folder, e
    // writes all records, and c discards them.
    switch (keyCode) {
    
      case ('f'):
      case ('F'):
        File fp = new File(ex_file.export_folder); // 現在のフォルダからダイアログを開く
        // Processing calls folderSelected by this name when the dialog closes, passing null if it
        // was cancelled.
        selectFolder("Select a folder to process:", "folderSelected",fp);
        break;
      case ('e'):
      case ('E'):
        ex_file.export_alldata(data);
        break;
      case ('c'):
      case ('C'):
        data.allclear();
        break;
    }
  }
  
  public void folderSelected(File selection) {
    if (selection == null) {
      return;
    }
    ex_file.set_export_folder(selection.getAbsolutePath());
    shortMessage.set_message("User select folder = "+ex_file.export_folder);
    return;

  }
  
  public void fileSelected(List<File> fs) 
  {
    // A dropped folder has only its direct files read; subfolders are skipped. The result of each
    // read is ignored, so a rejected file only leaves its status message.
    for(File f:fs)
    {
      if(f.isDirectory())// D&Dがフォルダの時、その中のファイルを処理
      {
        for(File sf:f.listFiles())
        {
          if(sf.isFile()) {
            im_file.read(sf.getAbsolutePath(),data);
          }
        }
      } else{
            im_file.read(f.getAbsolutePath(),data);        
       }
      }
   return;
  }

  public void drop_init() {
  // ネイティブを取得
  component = (Component) surface.getNative();
  // Turns the native window component into a drop target, so dropped files reach fileSelected.
  dropTarget = new DropTarget(
    component, new DropTargetListener() {
    @Override public void dragEnter(DropTargetDragEvent dtde) {
    }

    @Override public void dragOver(DropTargetDragEvent dtde) {
    }

    @Override public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override public void dragExit(DropTargetEvent dte) {
    }

    @Override public void drop(DropTargetDropEvent dtde) {
      // ドロップ受け付け
      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

        // データを取得
      Transferable trans = dtde.getTransferable();

      List<File> fileNameList = null;
      if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        try {
          fileNameList = (List<File>)trans.getTransferData (DataFlavor.javaFileListFlavor);
        }
        catch (UnsupportedFlavorException | IOException e) {
        }
      }
      
      if (fileNameList == null) { return; }

      fileSelected(fileNameList);
    }
  }
  );
}

// 定数
final int    Max_measure = 32;
final String DataFilename = "merged.txt";
final boolean Scale_convert = true;
final boolean Output_color = false;

final int Delay_message = 5000; // メッセージ表示の時間（msec）

final String Version = "2.0";

/**
 * Holds the records in a list that always ends in an empty node. store fills the node at _now and
 * appends a fresh empty one, then moves _now onto it. So records run from _top up to the first
 * node whose next is null.
 */
class Data {
  // 元データを保持しリンクリスト
  OneData _top;
  OneData _now;
  
  int num;  // data数
  
  Data() {
    _top = new OneData();
    gotoTop();
    num = 0;
  }
  
  public void gotoTop() {
    _now = _top;
  }
  
  /**
   * Steps _now forward and returns it, or returns null without moving when _now is the last node.
   */
  public OneData next() {
    if (_now.next == null) return null;

    _now = _now.next;
    return _now;
  }
  
  // 一括クリア
  public void allclear() {
    // With nothing stored, _top is the empty tail and there is nothing to clear.
    if (_top.next == null) { return; }
    println("Clear all data");
    gotoTop();
    while (_now.next != null) {
        OneData next = _now.next;
        _now.next = null;
        _now = next;
        
    }
    // A new empty head replaces the unlinked chain, so the list is back to a single empty node.
    _top = new OneData();
    gotoTop();
    num = 0;
  }
  
  // save
  public OneData store(OneData onedata) {
    // add copies the record into the current empty node and returns a new empty node. For example,
    // with one record stored, _now moves from node 2 (now filled) to a new node 3, and num becomes
    // 2.
    _now.next = _now.add(onedata);
    _now = _now.next;
    num++;
    return _now;
  }

}

/**
 * One imported file: source scale and image size, the name, and up to Max_measure points with
 * coordinates and RGB colour.
 */
class OneData
{
    String filename;
    int org_width;
    int org_height;
    float scale;
    
    int num;  // 読み込んだ点数
    int[] px;
    int[] py;
    int[] col_R;
    int[] col_G;
    int[] col_B;
   
    OneData next;

    OneData() {
        px = new int[Max_measure];
        py = new int[Max_measure];
        col_R = new int[Max_measure];
        col_G = new int[Max_measure];
        col_B = new int[Max_measure];

        filename = "";
        org_width = 0;
        org_height = 0;
        scale = 0.0f;
        next = null;
    }
    
    /**
     * Copies the header and the first num points of onedata into this node, then links and returns
     * a fresh empty node. num must not exceed Max_measure, or the copy runs past the arrays.
     */
    public OneData add(OneData onedata)
    {
        this.filename = onedata.filename;
        this.org_width = onedata.org_width;
        this.org_height = onedata.org_height;
        this.scale = onedata.scale;
        this.num = onedata.num;
        for (int i = 0; i < this.num; i++) {
            px[i] = onedata.px[i];
            py[i] = onedata.py[i];
            col_R[i] = onedata.col_R[i];
            col_G[i] = onedata.col_G[i];
            col_B[i] = onedata.col_B[i];
        }
        next = new OneData();
        return next;
    }    
  }

/**
 * Splits one tab-separated line into fields, each read as a float.
 */
class CsvStrings
{
  // コンストラクタ
  CsvStrings(String text)
  {
    set(text);
  }

  // 再セット
  public void set(String text)
  {
    // The added tab ends the last field, so next can always cut up to a tab.
    this.text = text + "\t";
    value = parseFloat("NaN");
  }

  /**
   * Each call takes the text before the first tab as str and value, then drops it. For example,
   * "1.5\t640\t480" gives 1.5, 640, 480 and then false. On false, str and value keep their
   * previous contents.
   */
  public boolean next()
  {
    // 文字無いなら終了
    if (text.indexOf("\t") == -1) {
      return false;
    }    
    if (text.length() == 0) {
      return false;
    }
    // A lone tab is left when the line ended with a tab, so an empty last field is not returned.
    if (text.equals("\t") ){
      return false;
    }

    // タブまでの文字列を切り出す
    str = text.substring(0, text.indexOf("\t"));
    // 実数値に変換
    value = parseFloat(str);
    // 投げ終わった文字列を削除
    text = text.substring(text.indexOf("\t")+1);

    return true;
  }
  public boolean is_float()
  {
    // NaN is the only float not equal to itself, so this rejects a field that did not parse as a
    // number.
    if (value != value) return false;
    
    return true;
  }

  String text;
  String str;  
  float value;
}


class ImportFile
{
    /**
     * Accepts a file only if its first line starts with a positive scale, width and height, and
     * its second line starts with point number 0. A missing name field does not fail.
     */
    public boolean validation(String fname)
    // ファイルのチェック
    {
        String[] lines;

        //ファイルが開けない
        if ((lines = loadStrings(fname)) == null)
        {
            return false;
        }
        // 行数が ２に満たない
        if (lines.length < 2) {
            return false;
        }
        // 元画像の解像度＋ファイル名 が無い
        CsvStrings csv = new CsvStrings(lines[0]);
        csv.next();
        if (!csv.is_float() || csv.value <= 0.0) return false;
        csv.next();
        // The float is truncated to an int first, so a width of 0.7 counts as 0 and is rejected.
        if (!csv.is_float() || parseInt(csv.value) <= 0) return false;
        csv.next();
        if (!csv.is_float() || parseInt(csv.value) <= 0) return false;
        // (ファイル名無しはfalseにしない）
        // ２行目のNo.が0でない
        csv.set(lines[1]);
        csv.next();
        if (!csv.is_float() || parseInt(csv.value) != 0) return false;
      
        return true;
    }

    // ファイル読み込み
    public boolean read(String fname, Data data)
    {
        // validation loads the file itself, so the file is loaded twice on each read.
        if (!validation(fname)) { return false; }

        String[] lines;
        if ((lines = loadStrings(fname)) == null)
        {
            return false;
        }
        
        OneData onedata = new OneData();

        // 元画像の解像度＋ファイル名 素直にベタ書き
        CsvStrings csv = new CsvStrings(lines[0]); // validationで存在チェック済み
        csv.next();
        onedata.scale = csv.value;
        csv.next();
        onedata.org_width = parseInt(csv.value);
        csv.next();
        onedata.org_height = parseInt(csv.value);
        // A fourth, non-empty field on the first line is taken as the image name.
        if (csv.next() && csv.str.length() > 0) {
          onedata.filename = csv.str;
        } else {
          onedata.filename = "";         // 後でファイル名で上書き
        }
        // 計測データ
        for (int i = 1; i < lines.length; i++) {
          if (i > Max_measure) {
              shortMessage.set_message("Error: データ形式が正しくない（計測点が" + Max_measure + "点を超える）");
              return false;
          }
          csv.set(lines[i]);
          csv.next();           
          // Point numbers must run 0, 1, 2 and so on, in line order.
          if (parseInt(csv.value) != i - 1) {
              shortMessage.set_message("Error: データ形式が正しくない（No.が一致しない）");
              return false;
          }
          csv.next();
          // Coordinates are divided by scale into original-image pixels. For example, x 300 at
          // scale 1.5 is stored as 200.
          onedata.px[i - 1] = parseInt(csv.value / onedata.scale);
          csv.next();
          onedata.py[i - 1] = parseInt(csv.value / onedata.scale);
          csv.next();
          onedata.col_R[i - 1] = parseInt(csv.value);
          csv.next();
          onedata.col_G[i - 1] = parseInt(csv.value);
  
          // Only the last field is checked for presence. If an earlier field is missing, the
          // previous value is reused.
          if (!csv.next()) {
            shortMessage.set_message("Error: データ形式が正しくない（一行のデータ数が少ない)");
            return false;
          }
          onedata.col_B[i - 1] = parseInt(csv.value);
          onedata.num = i;
          
        } // for lines

        // With no name given in the data, the file name without its folder is used.
        if (onedata.filename.length() == 0) {
          File fp = new File(fname);
          onedata.filename = fp.getName();
        }
        // 保存データ終了位置を取っておく
        OneData now = data._now;
         
        // store
        data.store(onedata);
        // now was the empty tail before store, so after store it holds the copied record that this
        // message reports.
        shortMessage.set_message("Data imported: "+ now.filename + " " + now.num + " points");
  
        if (now.next == null) {
          shortMessage.set_message("Error: データのメモリへの格納に失敗しました");
          return false; }

       return true;
    }
    
  }

class ExportFile
{
  String export_folder;
  
  String fullpathname;
  /**
   * Output always goes to this fixed name inside export_folder.
   */
  String dest_filename = DataFilename;
  
  // PrintWriter object
  PrintWriter output;
  
  // 初期設定
  ExportFile() {
    // Starts at the sketch folder and computes fullpathname right away, so export works before any
    // folder is chosen.
    export_folder = sketchPath();
    set_export_folder(export_folder);
  }
  
  // データ出力先のフォルダをセットする
  public void set_export_folder(String path)
  {
    // An empty path falls back to the sketch folder; fullpathname is always rebuilt from the
    // folder and dest_filename.
    if (path.equals("")) {
      export_folder = sketchPath();  
      } else {
        export_folder = path;
    }
    File f = new File(export_folder, dest_filename);
    fullpathname = f.getAbsolutePath();
  }

  // ファイル出力
  // Import時と整合性を取っているので要注意
  public boolean export_alldata(Data data)
  {
      int num;
      
      // Nothing is written when the list holds no record.
      if (data._top.next == null) { return false; }

      output = createWriter(fullpathname);

      if (output == null) {
        shortMessage.set_message("Error: 出力ファイルが開けません : " + fullpathname);
        return false;
      }
      println("Start exporting to " + fullpathname);
      num = 0;
      // Each line holds the name, scale, width, height and point count, then each point's x and y
      // in turn. Colours are not written.
      OneData now =  data._top;
      while (now.next != null) {
        // 元画像の解像度＋ファイル名 を素直に一行に
        output.print(now.filename);
        output.print("\t"+now.scale); 
        output.print("\t"+now.org_width+"\t"+now.org_height); 
        output.print("\t"+now.num); // 測定点数を追加
        // 計測データ　二次元データは一列に並べる
        for (int i = 0; i < now.num; i++) {
            output.print("\t"+now.px[i]+"\t"+now.py[i]); 
        }
        output.println(); // 改行
        num++;
        now = now.next;
     }

    output.flush(); // Writes the remaining data to the file
    output.close(); // Finishes the file
  
    shortMessage.set_message("Completde export " +  num  + " data files");
    // The list is emptied after a successful export, so pressing e again writes nothing until new
    // files are dropped.
    data.allclear();

    return true;
  }

}

/**
 * Keeps one status line visible for Delay_message milliseconds after it is set.
 */
class ShortMessage
{
 private int     start;
 private String  message;

  // 初期化
  ShortMessage()
  {
    start = millis();
    message = "";
  }
  // 新メッセージを登録
  public void set_message(String str)
  {
    message = str;
    println(str);
    start = millis();    
  }
  
  public void display_short_message(int x, int y){
    // For example, a message set at 1000 ms is drawn until millis reaches 5999.
    if ((millis()-start) < Delay_message) {
      fill(255, 255, 255);
      textSize(16);
      text(message, x,y);
    }
  }
 
  
}

  /**
   * Starts the sketch by class name and appends any command-line arguments for PApplet.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "gokuraku_merge" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
