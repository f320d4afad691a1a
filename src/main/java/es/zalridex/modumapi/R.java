package es.zalridex.modumapi;

public final class R {
	
	//Class strings
	public static final class string {
	    public static final int app_name=0x7f060047;
	}

	//Class drawable
	public static final class drawable {
		public static final int iclauncher = 0x7f0200bc;
    }
	
	//Class styles
	public static final class style { 
        public static final int AppBaseTheme=0x7f090004;

        public static final int AppTheme=0x7f090005;
    }
}
