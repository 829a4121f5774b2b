/*
 * Holds one menu category entry as strings, each with a getter and setter. Unlike
 * CategoryListInfo, the fields start with filled-in sample values rather than null.
 */
package com.torrinor.ztaobao.model.menuCate;

public class MenuCate {
		
		/**
		 * totalrows is the only field that starts empty; the others start with the sample category
		 * data below.
		 */
		private String totalrows="";
		private String TOP_NAME="裤子";
		private String TOP_ID="01";
		/**
		 * CHILD_ID and CHILD_NAME each pack several entries into one string. The default IDs are
		 * joined by ASCII commas and the default names by full-width commas, so each needs its own
		 * separator when split.
		 */
		private String CHILD_ID="001,002,003";
		private String CHILD_NAME="男裤，女裤，儿童裤，孕妇裤";
		public String getTotalrows() {
			return totalrows;
		}
		public void setTotalrows(String totalrows) {
			this.totalrows = totalrows;
		}
		public String getTOP_NAME() {
			return TOP_NAME;
		}
		public void setTOP_NAME(String tOP_NAME) {
			TOP_NAME = tOP_NAME;
		}
		public String getTOP_ID() {
			return TOP_ID;
		}
		public void setTOP_ID(String tOP_ID) {
			TOP_ID = tOP_ID;
		}
		public String getCHILD_ID() {
			return CHILD_ID;
		}
		public void setCHILD_ID(String cHILD_ID) {
			CHILD_ID = cHILD_ID;
		}
		public String getCHILD_NAME() {
			return CHILD_NAME;
		}
		public void setCHILD_NAME(String cHILD_NAME) {
			CHILD_NAME = cHILD_NAME;
		}
		
		

}
