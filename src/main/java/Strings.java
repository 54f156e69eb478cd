/**
 * Holds the game's UI text in one array indexed by number and fills its "%U" placeholders.
 * getString returns the entry at an index, or a marker built from the number once the index passes
 * the end. formatString fetches that text and hands it to replaceFirst once per argument, so
 * arguments fill placeholders left to right.
 */
public final class Strings {
  public static String[] strings =
	{ "菜单"
	,"新游戏"
	,"选择关卡"
	,"排行榜"
	,"设置"
	,"录制游戏"
	,"帮助说明"
	,"关于"
	,"退出"
	,"确定"
	,"返回"
	,"[游戏介绍]\n帝企鹅母亲去为小企鹅宝宝外出觅食，冰原上危机重重，为了可爱的宝宝，企鹅妈妈一定要把食物带回家。\n\n[游戏规则]\n躲避北极熊的追捕，收集到所有的鱼，最后进入通往下一关的门。\n\n[按键说明]\n使用方向键或数字2,4,6,8移动\n使用数字5挖洞\n左软键返回主菜单\n右软键暂停\n\n[客服信息]\n示例游戏工作室\n客服电话：000－00000000\n客服EMAIL:service@studio.example"
	,"\n示例游戏工作室\n客服电话：000－00000000\n客服EMAIL:service@studio.example"
	,"音乐"
	,"音效"
	,"震动"
	,"开始录制"
	,"回放记录"
	,"没有记录."
	,"结束"
	,"(空)"
	,"新的最高分!"
	,"第%U名 分数 %U"
	,"游戏结束"
	,"暂停"
	,"第%U关结束!"
	,"[按任意键继续]"
	,"加载中..."
	,"关卡 %U"
	,"最高分:"
	,"分数:"
	};
  public final static String getString( final int no) {
    return no < strings.length ? strings[no] : "无: " + no;
  }
  // Fills each "%U" placeholder in order with the given arguments.
  public final static String formatString(final int no, final String[] args) {
    String temp = getString(no);
    if (args.length == 1)
      temp = replaceFirst(temp, "%U", args[0]);
    else
      for (int i = 0; i < args.length; i++)
        temp = replaceFirst(temp, "%U", args[i]);
    return temp;
  }

  public final static String replaceFirst( final String source,
      final String find, final String replace) {
    final int pos = source.indexOf(find);
    final String result;
    // Only the earliest match is replaced; with no match the source comes back as is.
    if (pos >= 0) {
      result = source.substring(0, pos) + replace
          + source.substring(pos + find.length());
    } else result = source;
    return result;
  }
}
