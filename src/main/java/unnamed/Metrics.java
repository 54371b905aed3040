package unnamed;

public class Metrics {
	public int getMetric1() {
		return 8;
	}

	public int getMetric2() {
		return 14;
	}

	public int getMetric3() {
		return 40;
	}

	public int getMetric4() {
		return 31;
	}

	public int getMetric5() {
		return 14;
	}

	public int getMetric6() {
		return 14;
	}

	public int getMetric7() {
		return 14;
	}

	public int getMetric8() {
		return 12;
	}

	public int getMetric9() {
		return 4;
	}

	public int getMetric10() {
		return 131;
	}

	public int getMetric11() {
		return 144;
	}

	public int getMetric12() {
		return 2;
	}

	public int getMetric13() {
		return 158;
	}

	public int getMetric14() {
		return 130;
	}

	public int getMetric15() {
		return 16;
	}

	public int getMetric16() {
		return 59;
	}

	public int getMetric17() {
		return 57;
	}

	public int getMetric18() {
		return 176;
	}

	public int getMetric19() {
		return 144;
	}

	public int getMetric20() {
		return 5;
	}

	public int getMetric21() {
		return 8;
	}

	public int getMetric22() {
		return 11;
	}

	public int getMetric23() {
		return 11;
	}

	public int getMetric24() {
		return 25;
	}

	public int getMetric25() {
		return 25;
	}

	public int getMetric26() {
		return 10;
	}

	public int getMetric27() {
		return 161;
	}
}
