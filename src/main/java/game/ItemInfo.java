/*
 * Holds one item's stats and turns them into display text. describe() builds a text description
 * from the category, subtype, tier and the eight attrs values, reading names from GameTables, and
 * gemInfo() lists the two gem slots packed into attrs[7]. Both write into one reused StringBuffer:
 * describe() returns a String copy, while gemInfo() returns the buffer itself, which the next call
 * to either method overwrites. computePriority() gives a fixed rank per category and copyFrom()
 * copies every field from another item.
 */
package game;

final public class ItemInfo{

      byte level;// 物品等级
      int price;// 物品价格
      byte  category;
      byte subtype;
      byte tier;
      int value;
      /**
       * Set only by computePriority and copied by copyFrom.
       */
      private int priority;

      /**
       * Meaning depends on category: for equipment 0 to 6 hold stats and bonuses, and 7 packs two
       * gem slots.
       */
      short[] attrs=new short[8];
      /**
       * One buffer reused by describe and gemInfo.
       */
      private StringBuffer text=new StringBuffer();

      public ItemInfo(){
	  		level=0;
	  		price=0;
      }
      /**
       * attrs is copied element by element into this item's own array, so the two items do not
       * share it.
       */
      final  void copyFrom( ItemInfo other){
              // 拷贝物品数据
              level = other.level;
              price = other.price;
              category = other.category;
              subtype = other.subtype;
              tier = other.tier;
              value = other.value;
              priority = other.priority;
          for(int i=0;i<8;i++){
							attrs[i]=other.attrs[i];
          }
      }

	  /**
	   * Only equipment categories 1 to 7 can carry gems; other categories give an empty buffer.
	   */
	  final StringBuffer gemInfo(){
        text.delete(0,text.length());
        if(category<=0||category>7){ return text; }
			if(attrs[7] != 0){
								// attrs[7] packs two slots: bits 8-12 are a count and bits 13-15 a
								// 1-based gem type, bits 0-4 and 5-7 the same for the second slot;
								// e.g. 0x2345 gives "+3" with gem name 0 and "+5" with gem name 1.
								if((attrs[7]>>8&0x1f) >0){
									text.append("+").append(attrs[7]>>8&0x1f).append(GameTables.equipmentNames[20][(attrs[7]>>13&7)-1]);
								}
								if((attrs[7]&0x1f) >0){
									text.append("+").append(attrs[7]&0x1f).append(GameTables.equipmentNames[20][(attrs[7]>>5&7)-1]);

								}
			}

		return text;
	  }

	  final String describe(){
		 // The name lookup runs for every category first, so category and subtype must index into
		 // equipmentNames even when the switch below reaches the default case.
		 text.delete(0,text.length()).append(GameTables.equipmentNames[category][subtype]);

			switch(category){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// Equipment line: tier, then attrs[6] in brackets and attrs[5] over a cap of
				// attrs[6]*20+20, e.g. attrs[6] = 2 and attrs[5] = 37 give "[2]37/60".
				text.append(tier).append("[").append(attrs[6]).append("]").append(attrs[5]).append("/").append(attrs[6]*20+20).append("#+");
				switch(category){
				case 1:
				case 2:
				case 3:
					text.append(attrs[1]).append("攻");break;
				case 4:
					text.append(attrs[1]).append("灵");break;
				case 5:
				case 6:
					text.append(attrs[1]).append("防").append(attrs[2]).append("血");break;
				case 7:
					text.append(attrs[1]).append("速").append(attrs[2]).append("防");break;
				default:break;
				}
				if(attrs[0]!=0){
					text.append(",无[无]");
				}
				text.append("#");
				// attrs[3] and attrs[4] hold a label index times 1000 plus an amount, e.g. 3025
				// gives "+25" followed by menuLabels[17][3].
				if(attrs[3]!=0){
								text.append("+").append(attrs[3]%1000).append(GameTables.menuLabels[17][attrs[3]/1000]);
				}
				if(attrs[4]!=0){
								text.append("+").append(attrs[4]%1000).append(GameTables.menuLabels[17][attrs[4]/1000]);
				}
				// Shows the total gem count, both slots added.
				if(attrs[7] != 0){
								text.append("+").append((attrs[7]>>8&0x1f)+(attrs[7]&0x1f)).append("宝石");
				}
				break;
		case 10:
				text.append("#品质").append(tier);
				break;
		case 11:
		case 12:
				if(category==11) text.append("#一级药");
				else text.append("#二级药");
				if(attrs[1]!=0){
					text.append("#").append(attrs[1]).append( "气血");
				}
				if(attrs[2]!=0){
					text.append("#").append(attrs[2]).append("魔法");
				}
				break;
		case 13:
				switch(subtype){
				case 0:
				case 1:
				case 4:
				case 5:
								text.append("#恢复");break;
				case 2:
								text.append("#解除封类异常");break;
				case 9:
				case 3:
								text.append("#复活");break;
				case 6:
								text.append("#解除诅咒");break;
				case 7:
				case 8:
								text.append("#未知");break;
				}
								text.append("#");
		if(attrs[1]!=0){
								text.append("+").append(attrs[1]).append("气血");
		}
		if(attrs[2]!=0){
								text.append("+").append(attrs[2]).append("魔法");
		}

		break;
		case 14:
				text.append("#效果:");
				switch(subtype){
				case 0:
					switch(attrs[0]){
					case 0:text.append("失去方向感");break;
					case 1:text.append("卷入黑洞");break;
					case 2:text.append("恐怖的僵尸");break;
					case 3:text.append("土地公公的召唤");break;
					default: text.append("未知");break;
					}break;
				case 1:
						switch(attrs[0]){
						case 0:text.append("追踪目标");break;
						case 1:text.append("反噬别人的诅咒");break;
						default:text.append("未知");break;
						}break;
				default:break;
				}
		break;
		case 15:
				text.append("#低级材料");
				break;
		case 16:
				text.append("#高级材料");
				break;
		case 18:
					switch(subtype){
					case 0:
					case 1:
					case 2:text.append("#任务物品");break;
					// attrs[0] is 1-based here, so index attrs[0] - 1 is read.
					case 3:text.append("#").append(tier).append("级").append(GameTables.menuLabels[28][attrs[0]-1]);break;
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:text.append("#有特殊的用处");break;
					case 11: text.append("#品质:").append(attrs[0]);break;

					}

		break;
		case 17:
				switch(subtype){
				case 0:
							// attrs[0] of 100 marks an unset destination; any other value indexes
							// mapNames, and attrs[1] and attrs[2] are shown divided by 8, e.g. 320
							// shows as 40.
							if(attrs[0] == 100){
						text.append("#传送位置未定");
					}
					else{
			text.append("#").append(GameTables.mapNames[attrs[0]]).append("(").append(attrs[1]/8).append(",").append(attrs[2]/8).append(")").append("#剩余使用次数").append(attrs[3]);
					}
				break;
				case 1:text.append("#自动恢复").append(attrs[0]).append("血");	break;
				case 2:text.append("#自动恢复").append(attrs[0]).append("蓝");	break;
				case 3:text.append("#离线摆摊5小时");break;
				case 4:	text.append("#以公告方式发送对话#还能使用").append(attrs[0]).append("次");break;
				case 8: if(tier==0) text.append("(小)#增加").append(attrs[0]).append("点游戏点数");
						else text.append("(大)#增加").append(attrs[0]).append("点游戏点数");
						break;
				case 9:text.append("#自动恢复宠物").append(attrs[0]).append("血蓝");break;
				case 10:text.append("#增加当前所带装备50点灵气");break;
				case 11:text.append("#使用后下一次死亡不掉经验");break;
				case 12:text.append("#跟装备合成，能够清除装备上所镶嵌的宝石");break;
				case 6:
				case 7:
				default:
					break;
				}
					break;
		case 19:
				switch(subtype){
				case 0:text.append("#使用后1小时内打野怪经验双倍");break;
				case 1:text.append("#增加当前所带装备10点灵气");break;
				case 2:text.append("#增加当前所带装备30点灵气");break;
				case 3:
				case 5:
							text.append("#可以找到宝贝");
							break;
				// attrs[0] indexes both menuLabels[37] and menuLabels[17] directly.
				case 4:text.append("#用于洗点(").append(GameTables.menuLabels[37][attrs[0]]).append(")#洗2点").append(GameTables.menuLabels[17][attrs[0]]);
								break;
				// tier is 1-based and skill ids start at 100, so attrs[0] = 103 reads row 3 of
				// skillEffects.
				case 6:text.append("#").append(GameTables.menuLabels[31][tier-1]).append("级").append(GameTables.skillEffects[attrs[0]-100][0]).append("#").append(GameTables.skillEffects[attrs[0]-100][1]);
								break;
				case 7:text.append("#可以把怪物变成0级");
								break;
				case 8:text.append("#记载着<").append(GameTables.menuLabels[40][tier]).append(">的使用方法");
								break;
				case 9:
				case 10:
					break;
				case 11:text.append("#师徒任务物品");
								break;
				case 12:text.append("#七夕食品");
							  break;
				default:text.append("未知");break;
				}
				break;

		case 20:
				switch(subtype){
				case 0:text.append( "  等级 ").append(tier).append("#增加8点伤害力#镶嵌装备:武器,项链");	break;
				case 1:text.append( "  等级 ").append( tier).append( "#增加12点防御力#镶嵌装备:衣服,鞋子");break;
				case 2:text.append( "  等级 ").append(tier).append( "#提高40点气血上限#镶嵌装备:项链,衣服");break;
				case 3:text.append( "  等级 ").append( tier).append( "#提高8点速度#镶嵌装备:武器,鞋子");break;
				case 4:text.append( "  等级 ").append( tier).append( "#增加6点灵力#镶嵌装备:武器,项链"); break;
            default:break;

			}
		break;
      // Categories not listed, such as 8 and 9, show the name followed by the default text.
      default:
   		text.append("暂无"); break;
      }


		return text.toString();
	  }

	  /**
	   * Returns the rank and also stores it in priority: category 11 gives 99, 12 gives 20, 15
	   * gives 10 and every other category 1.
	   */
	  final int computePriority(){
	  priority=1;
			 switch(category){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 10:
				case 13:
				case 16:
				case 18:
					priority = 1;break;
				case 15:
					priority = 10;break;
				case 11:
					priority = 99;break;
				case 12:
					priority = 20;break;
				default :
					priority = 1;break;
			}
			return priority;
	  }
	}
