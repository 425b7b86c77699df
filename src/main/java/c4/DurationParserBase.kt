package c4

abstract class DurationParserBase
